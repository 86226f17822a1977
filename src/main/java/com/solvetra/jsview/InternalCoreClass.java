package com.solvetra.jsview;

/**
 * JsView.getInternalClass("IC")交给内核的类句柄；内核侧通过反射使用
 */
public class InternalCoreClass {
}
