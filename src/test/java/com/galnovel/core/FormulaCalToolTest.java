/*
 * Runs FormulaCalTool's four static calls on small FactorData rows and one shared NestedData list,
 * and compares results by BigDecimal value. It then checks the exact FormulaException message for
 * malformed formulas and for missing or mismatched factors.
 */
package com.galnovel.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.galnovel.exception.FormulaException;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.function.ThrowingRunnable;

public class FormulaCalToolTest {

  /**
   * Every nested test draws nested_k = 10 and nested_kk = 3 from this list.
   */
  private static final List<NestedData> NESTED =
      Arrays.asList(new NestedData("nested_k", new BigDecimal(10)),
          new NestedData("nested_kk", new BigDecimal(3)));

  /**
   * The second factor fills the slot, e.g. b = 0 where the formula ignores it.
   */
  private static FactorData row(String name, int val, String name2, int val2) {
    FactorData f = new FactorData();
    f.put(name, new BigDecimal(val));
    f.put(name2, new BigDecimal(val2));
    return f;
  }

  private static void assertValue(String expected, BigDecimal actual) {
    // Uses compareTo, not equals, so 10 and 10.0 count as equal.
    assertEquals(0, new BigDecimal(expected).compareTo(actual));
  }

  @Test
  public void simpleFormulaCal() throws Exception {
    // 2 * 3 + 4 = 10.
    assertValue("10", FormulaCalTool.simpleFormulaCal(row("a", 2, "b", 3), "y = a * b + 4"));
    // A fully qualified Java static call is accepted: 3² + 1 = 10.
    assertValue("10",
        FormulaCalTool.simpleFormulaCal(row("x", 3, "b", 0), "y = java.lang.Math.pow(x,2) + 1"));
    // Expects 2 * 5 + 0.5 = 10.5, so the factor ab must not be read as a then b.
    assertValue("10.5", FormulaCalTool.simpleFormulaCal(row("a", 2, "ab", 5), "y = a * ab + 0.5"));
    // 7 / -2 - (-2) = -3.5 + 2 = -1.5; truncating division would give -1.
    assertValue("-1.5", FormulaCalTool.simpleFormulaCal(row("a", 7, "b", -2), "y = a / b - b"));
  }

  @Test
  public void simpleFormulaSum() throws Exception {
    List<FactorData> rows = Arrays.asList(row("a", 2, "b", 3), row("a", 4, "b", 5));
    // The ∑ adds each row's value: 2*3 + 4*5 = 26.
    assertValue("26", FormulaCalTool.simpleFormulaSum(rows, "y = ∑(a * b)"));
  }

  @Test
  public void simpleNestedFormulaCal() throws Exception {
    FactorData f = row("a", 2, "b", 0);
    // 2 * 10 + 1 = 21, with nested_k taken from NESTED.
    assertValue("21", FormulaCalTool.simpleNestedFormulaCal(f, "y = a * nested_k + 1", NESTED));
    // 10 * 2 - 3 = 17.
    assertValue("17",
        FormulaCalTool.simpleNestedFormulaCal(f, "y = nested_k * a - nested_kk", NESTED));
  }

  @Test
  public void simpleNestedFormulaSum() throws Exception {
    List<FactorData> rows = Arrays.asList(row("a", 2, "b", 0), row("a", 3, "b", 0));
    // 2*10 + 3*10 = 50.
    assertValue("50", FormulaCalTool.simpleNestedFormulaSum(rows, "y = ∑(a * nested_k)", NESTED));
  }

  /** 调用抛出含有原因的 FormulaException */
  private static void assertRefused(String reason, ThrowingRunnable call) {
    // assertThrows returns the thrown exception, so the whole message must match.
    assertEquals(reason, assertThrows(FormulaException.class, call).getMessage());
  }

  private static void assertFormulaRefused(String reason, String formula) {
    // Each refused formula runs against a = 2, b = 3.
    assertRefused(reason, () -> FormulaCalTool.simpleFormulaCal(row("a", 2, "b", 3), formula));
  }

  @Test
  public void formulaChecks() {
    // A formula of only spaces counts as missing.
    assertFormulaRefused("缺少计算公式", "  ");
    // Full-width parentheses are refused.
    assertFormulaRefused("计算公式中括号不能为中文", "y = a * （b + 1）");
    assertFormulaRefused("计算公式中括号不能有[的括号，请用(替换", "y = ∑[a * b]");
    assertFormulaRefused("计算公式中括号需要成对出现", "y = (a * b");
    assertFormulaRefused("计算公式中缺少结果等于号(=)", "a * b");
    // A second = is refused even though one is present.
    assertFormulaRefused("计算公式拼写不正确，请检查", "y = a = b");
  }

  @Test
  public void factorChecks() {
    FactorData f = row("a", 2, "b", 3);
    // c is absent from the row, and the message names it.
    assertFormulaRefused("公式因子c的为NULL", "y = a * c");
    // The second row lacks b, so the sum fails there.
    assertRefused("公式因子b的为NULL", () -> FormulaCalTool.simpleFormulaSum(
        Arrays.asList(f, row("a", 4, "c", 0)), "y = ∑(a * b)"));
    // nested_m matches no name in NESTED.
    assertRefused("{y = nested_m * a}嵌套公式与传入的嵌套数据集【nestedDatas】数据个数或者对应的嵌套因子名称不相符",
        () -> FormulaCalTool.simpleNestedFormulaCal(f, "y = nested_m * a", NESTED));
    // The nested sum refuses a formula with no nested factor and quotes it in braces.
    assertRefused("{y = a * b}是非嵌套公式",
        () -> FormulaCalTool.simpleNestedFormulaSum(Arrays.asList(f), "y = a * b", NESTED));
  }
}
