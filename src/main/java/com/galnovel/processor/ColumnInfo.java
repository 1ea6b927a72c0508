/*
 * Holds the name, type and comment of one formula factor; only the name can be read back.
 */
package com.galnovel.processor;

/**
 * 计算公式中的因子信息
 */
public class ColumnInfo {

  private String name;

  private String type;

  private String comment;

  public ColumnInfo(String name, String type, String comment) {
    this.name = name;
    this.type = type;
    this.comment = comment;
  }

  public String getName() {
    return name;
  }
}
