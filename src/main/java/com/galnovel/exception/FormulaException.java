/*
 * Checked exception whose message, and optional cause, reports a formula that breaks the rules.
 */
package com.galnovel.exception;

/**
 * 计算公式不符合规范时抛出的异常
 */
public class FormulaException extends Exception {

  public FormulaException(String message) {
    super(message);
  }

  public FormulaException(String message, Throwable cause) {
    super(message, cause);
  }
}
