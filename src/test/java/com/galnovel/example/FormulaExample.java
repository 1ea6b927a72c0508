/*
 * Runs each of FormulaCalTool's four public calls on two rows, a=2 b=3 and a=4 b=5, with nested_k
 * = 10. It prints each formula beside its result.
 */
package com.galnovel.example;

import com.galnovel.core.FactorData;
import com.galnovel.core.FormulaCalTool;
import com.galnovel.core.NestedData;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;

/**
 * 示例：调用 FormulaCalTool 的四个公开函数并打印结果
 */
public class FormulaExample {

  public static void main(String[] args) throws Exception {
    List<FactorData> rows = Arrays.asList(row(2, 3), row(4, 5));
    List<NestedData> nested = Arrays.asList(new NestedData("nested_k", new BigDecimal(10)));

    // Uses only the first row: 2 * 3 + 4 = 10.
    System.out.println("y = a * b + 4 -> "
        + FormulaCalTool.simpleFormulaCal(rows.get(0), "y = a * b + 4"));
    // 6 + 20 = 26.
    System.out.println("y = ∑(a * b) -> " + FormulaCalTool.simpleFormulaSum(rows, "y = ∑(a * b)"));
    // 2 * 10 + 1 = 21.
    System.out.println("y = a * nested_k + 1 -> "
        + FormulaCalTool.simpleNestedFormulaCal(rows.get(0), "y = a * nested_k + 1", nested));
    // 2*10 + 4*10 = 60.
    System.out.println("y = ∑(a * nested_k) -> "
        + FormulaCalTool.simpleNestedFormulaSum(rows, "y = ∑(a * nested_k)", nested));
  }

  private static FactorData row(int a, int b) {
    FactorData f = new FactorData();
    f.put("a", new BigDecimal(a));
    f.put("b", new BigDecimal(b));
    return f;
  }
}
