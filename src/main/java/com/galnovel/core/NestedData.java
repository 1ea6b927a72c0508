/*
 * Pairs a nested_ factor name with the value that checkedNestedRight writes into a nested formula
 * in its place.
 */
package com.galnovel.core;

import java.io.Serializable;
import java.math.BigDecimal;

public class NestedData implements Serializable {

  private String nestedName;

  private BigDecimal ndestedVal;

  public NestedData() {

  }

  public NestedData(String nestedName, BigDecimal ndestedVal) {
    this.nestedName = nestedName;
    this.ndestedVal = ndestedVal;
  }

  public String getNestedName() {
    return nestedName;
  }

  public void setNestedName(String nestedName) {
    this.nestedName = nestedName;
  }

  /**
   * Only its doubleValue is written into the formula, so precision beyond a double is lost there.
   */
  public BigDecimal getNdestedVal() {
    return ndestedVal;
  }

  public void setNdestedVal(BigDecimal ndestedVal) {
    this.ndestedVal = ndestedVal;
  }

}
