/*
 * Empty class that declares no fields or methods.
 */
package com.calnevel.cloud.common;

public class GlobalValueHolder {

}
