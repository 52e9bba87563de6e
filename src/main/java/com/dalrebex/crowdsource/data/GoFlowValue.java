package com.dalrebex.crowdsource.data;

/**
 * Value to attach to a location
 */
public class GoFlowValue {

}
