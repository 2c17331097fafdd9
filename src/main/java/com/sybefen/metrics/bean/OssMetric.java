/*
 * Lombok data holder for one measurement point: a stamp, a measurement name, string tags and field
 * values of any type.
 */
package com.sybefen.metrics.bean;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class OssMetric {
    private long stamp;
    private String measurement;
    private Map<String, String> tags;
    private Map<String, Object> fields;
}
