package com.huawei.hiai.translation;

/**
 * the definition of the engine type
 */
public class EngineType {

    /** Default constructor */
    private EngineType() {
    }
}
