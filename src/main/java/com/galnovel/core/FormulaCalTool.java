/*
 * Evaluates formulas of the form "result = expression" by putting per-row BigDecimal factor values
 * into the right-hand side and running the text through a BeanShell Interpreter. Each public
 * static entry point builds a fresh instance, stores the formula, and calls verifyProcess to
 * validate it, set the sigma flag and collect factor names into columnInfos. It then replaces each
 * factor name, as a whole word, with its value from a FactorData map and evaluates the result. The
 * sum variants evaluate the text between the first "(" and the last ")" once per FactorData and
 * add the results, and the nested variants first swap nested_ names for NestedData values through
 * checkedNestedRight. Every failure reaches the caller as a FormulaException wrapping the cause.
 */
package com.galnovel.core;

import bsh.Interpreter;

import com.galnovel.exception.FormulaException;
import com.galnovel.processor.ColumnInfo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 公式计算的助力类
 *
 */
public class FormulaCalTool {

  private static final Log logger = LogFactory.getLog(FormulaCalTool.class);

  /**
   * 计算公式表达
   */
  private String formulaExpress = "";


  /**
   * Set by verifyProcess when ∑ appears after the first character; the sum entry points evaluate
   * nothing unless it is true, and then return zero.
   */
  private boolean isSigma = false;

  /**
   * 小括号
   */
  private boolean isParentheses = false;

  /**
   * Filled by verifyProcess with the ordinary factor names of the right-hand side; each is looked
   * up in FactorData and substituted, and a name used twice is recorded twice.
   */
  private List<ColumnInfo> columnInfos = new ArrayList<ColumnInfo>();

  /**
   * Receives tokens starting with nested_, which keeps them out of columnInfos so they are never
   * looked up in FactorData.
   */
  private List<ColumnInfo> nestedColumnInfos = new ArrayList<ColumnInfo>();

  /**
   * Each static entry point builds its own instance, so the flags and lists filled by
   * verifyProcess start empty on every call.
   */
  private FormulaCalTool() {}


  /**
   * 该函数仅仅属于简单计算公式中的累计 sum一个结果 （左边只有一个统计变量）
   *
   * @param factorDatas
   * @param formulaExpress
   * @return
   */
  public static BigDecimal simpleFormulaSum(List<FactorData> factorDatas, String formulaExpress)
      throws FormulaException {
    BigDecimal result = BigDecimal.ZERO;
    FormulaCalTool formulaCalTool = new FormulaCalTool();
    formulaCalTool.setFormulaExpress(formulaExpress);
    try {
      // verifyProcess must run before the loop, since it fills columnInfos and sets isSigma; it
      // returns the right-hand side with spaces removed.
      String splitFormula = formulaCalTool.verifyProcess();
      boolean isNested = formulaCalTool.checkedNested(formulaExpress);
      Interpreter interpreter = new Interpreter();
      if (!isNested) {
        // Example: "y = ∑(a*b)" gives splitFormula "∑(a*b)", bracket bounds 1 and 5, and body
        // "a*b"; a formula without ∑ skips this and yields zero.
        if (formulaCalTool.isSigma) {
          //算是是累计计算
          int firstParentheses = splitFormula.indexOf("(");
          int endParentheses = splitFormula.lastIndexOf(")");
          if (firstParentheses < 0) {
            firstParentheses = splitFormula.indexOf("[");
            endParentheses = splitFormula.lastIndexOf("]");
          }

          for (FactorData f : factorDatas) {

            // The body is cut again for each row because calGs is rewritten by the substitutions;
            // with a=2 and b=3 it becomes "(2.0)*(3.0)", which evaluates to 6.0 and is added to
            // result.
            String calGs = splitFormula.substring(firstParentheses + 1, endParentheses);
            for (ColumnInfo cl : formulaCalTool.columnInfos) {
              String factor = cl.getName();
              // The \b boundaries stop factor a from matching inside ab; the name is used as a
              // regex as it stands, and a missing value makes getFactorVal throw.
              calGs = calGs.replaceAll("\\b" + factor + "\\b",
                  "(" + formulaCalTool.getFactorVal(factor, f).doubleValue() + ")");
            }

            // The value is read back through its string form, so 6.0 becomes BigDecimal 6.0, while
            // a text such as NaN or Infinity would make the BigDecimal constructor throw.
            interpreter.set("double", interpreter.eval("(" + calGs + ")"));
            BigDecimal tempRes = new BigDecimal(interpreter.get("double").toString());
            result = result.add(tempRes);
          }
        }

      } else {
        // Nested formulas are not evaluated here; the method returns zero instead of failing.
        logger.info("嵌套计算公式请调用nestedFormulaCal函数");
      }

    } catch (Exception e) {
      // Validation and lookup errors, FormulaException included, are wrapped again with the same
      // message.
      throw new FormulaException(e.getMessage(), e);
    }

    return result;
  }

  /**
   * 该函数仅仅属于简单计算公式 计算公式 （左边只有一个统计变量）
   *
   * @param factorData
   * @param formulaExpress
   * @return
   */
  public static BigDecimal simpleFormulaCal(FactorData factorData, String formulaExpress)
      throws FormulaException {
    BigDecimal result = BigDecimal.ZERO;
    FormulaCalTool formulaCalTool = new FormulaCalTool();
    formulaCalTool.setFormulaExpress(formulaExpress);
    try {
      String splitFormula = formulaCalTool.verifyProcess();
      boolean isNested = formulaCalTool.checkedNested(formulaExpress);
      Interpreter interpreter = new Interpreter();
      if (!isNested) {

        // No bracket extraction happens here, so the whole right-hand side, ∑ included, goes to
        // the interpreter.
        String calGs = splitFormula;
        for (ColumnInfo cl : formulaCalTool.columnInfos) {
          String factor = cl.getName();
          calGs = calGs.replaceAll("\\b" + factor + "\\b",
              "(" + formulaCalTool.getFactorVal(factor, factorData).doubleValue() + ")");
        }

        interpreter.set("double", interpreter.eval(calGs));
        BigDecimal tempRes = new BigDecimal(interpreter.get("double").toString());
        result = result.add(tempRes);

      } else {
        logger.info("嵌套计算公式请调用nestedFormulaCal函数");
      }

    } catch (Exception e) {
      throw new FormulaException(e.getMessage(), e);
    }

    return result;
  }



  /**
   * 该函数仅仅属于嵌套计算公式中的计算 （左边只有一个统计变量）
   *
   * @param factorData
   * @param formulaExpress
   * @param nestedDatas
   * @return
   */
  public static BigDecimal simpleNestedFormulaCal(FactorData factorData, String formulaExpress,
      List<NestedData> nestedDatas) throws FormulaException {
    BigDecimal result = BigDecimal.ZERO;
    FormulaCalTool formulaCalTool = new FormulaCalTool();
    formulaCalTool.setFormulaExpress(formulaExpress);
    try {
      // 验证语句是否合理
      String splitFormula = formulaCalTool.verifyProcess();
      boolean isNested = formulaCalTool.checkedNested(splitFormula);

      Interpreter interpreter = new Interpreter();

      if (isNested) {
        // The returned list holds a Boolean, true when no nested_ name is left, and the text after
        // the NestedData values were written in.
        List<Object> checkedNested = formulaCalTool.checkedNestedRight(splitFormula, nestedDatas);
        if ((boolean) checkedNested.get(0)) {
          String calGs = checkedNested.get(1).toString();

          for (ColumnInfo cl : formulaCalTool.columnInfos) {
            String factor = cl.getName();
            calGs = calGs.replaceAll("\\b" + factor + "\\b",
                "(" + formulaCalTool.getFactorVal(factor, factorData).doubleValue() + ")");
          }
          interpreter.set("double", interpreter.eval(calGs));
          BigDecimal tempRes = new BigDecimal(interpreter.get("double").toString());
          result = result.add(tempRes);
        } else {
          logger.info("{" + formulaExpress + "}嵌套公式与传入的嵌套数据集【nestedDatas】数据个数或者对应的嵌套因子名称不相符");
          // Thrown inside the try, so the catch below wraps it again with the same message.
          throw new FormulaException("{" + formulaExpress
              + "}嵌套公式与传入的嵌套数据集【nestedDatas】数据个数或者对应的嵌套因子名称不相符");
        }

      } else {
        logger.info("{" + formulaExpress + "}是非嵌套公式");
        // A formula with no nested_ name is rejected here, whereas the non-nested methods only log
        // the opposite case and return zero.
        throw new FormulaException("{" + formulaExpress + "}是非嵌套公式");
      }



    } catch (Exception e) {
      throw new FormulaException(e.getMessage(), e);
    }

    return result;
  }

  /**
   * 该函数仅仅属于嵌套计算公式中的计算 sum 嵌套中的累计 （左边只有一个统 计变量）
   *
   * @param factorDatas
   * @param formulaExpress
   * @param nestedDatas
   * @return
   */
  public static BigDecimal simpleNestedFormulaSum(List<FactorData> factorDatas,
      String formulaExpress, List<NestedData> nestedDatas) throws FormulaException {
    BigDecimal result = BigDecimal.ZERO;
    FormulaCalTool formulaCalTool = new FormulaCalTool();
    formulaCalTool.setFormulaExpress(formulaExpress);
    try {
      // 验证语句是否合理
      String splitFormula = formulaCalTool.verifyProcess();
      boolean isNested = formulaCalTool.checkedNested(splitFormula);

      Interpreter interpreter = new Interpreter();

      if (isNested) {
        List<Object> checkedNested = formulaCalTool.checkedNestedRight(splitFormula, nestedDatas);
        if ((boolean) checkedNested.get(0)) {
          // A nested formula without ∑ skips this block and yields zero.
          if (formulaCalTool.isSigma) {
            //算是是累计计算
            String calGs = checkedNested.get(1).toString();

            // Bounds come from the text after substitution: "∑(a*nested_k)" with k=5 becomes
            // "∑(a*(5.0))", giving bounds 1 and 9 and body "a*(5.0)".
            int firstParentheses = checkedNested.get(1).toString().indexOf("(");
            int endParentheses = checkedNested.get(1).toString().lastIndexOf(")");
            if (firstParentheses < 0) {
              firstParentheses = checkedNested.get(1).toString().indexOf("[");
              endParentheses = checkedNested.get(1).toString().lastIndexOf("]");
            }
            for (FactorData f : factorDatas) {
              calGs = checkedNested.get(1).toString().substring(firstParentheses + 1,
                  endParentheses);
              for (ColumnInfo cl : formulaCalTool.columnInfos) {
                String factor = cl.getName();
                calGs = calGs.replaceAll("\\b" + factor + "\\b",
                    "(" + formulaCalTool.getFactorVal(factor, f).doubleValue() + ")");
              }

              // The body is evaluated without the extra enclosing parentheses that
              // simpleFormulaSum adds.
              interpreter.set("double", interpreter.eval(calGs));
              BigDecimal tempRes = new BigDecimal(interpreter.get("double").toString());
              result = result.add(tempRes);
            }
          }
        } else {
          logger.info("{" + formulaExpress + "}嵌套公式与传入的嵌套数据集【nestedDatas】数据个数或者对应的嵌套因子名称不相符");
          throw new FormulaException("{" + formulaExpress
              + "}嵌套公式与传入的嵌套数据集【nestedDatas】数据个数或者对应的嵌套因子名称不相符");
        }

      } else {
        logger.info("{" + formulaExpress + "}是非嵌套公式");
        throw new FormulaException("{" + formulaExpress + "}是非嵌套公式");
      }



    } catch (Exception e) {
      throw new FormulaException(e.getMessage(), e);
    }

    return result;
  }



  /**
   *
   * 语句验证，符合计算公式规范
   *
   * @return 等号右边的计算表达式
   */
  private String verifyProcess() throws FormulaException {
    if (StringUtils.isBlank(formulaExpress)) {
      logger.error("缺少计算公式");
      throw new FormulaException("缺少计算公式");
    }
    // Spaces are removed first, so "a * b" and "a*b" are read alike and the returned right-hand
    // side has no spaces.
    String calculateFormula = formulaExpress.replaceAll(" ", "");

    // Each of these tests uses indexOf > 0, which matches any position after the first character.
    if (calculateFormula.indexOf("∑") > 0) {
      isSigma = true;
    }

    if (calculateFormula.indexOf("(") > 0) {
      isParentheses = true;
    }

    if (calculateFormula.indexOf("（") > 0) {
      logger.error("计算公式中括号不能为中文");
      throw new FormulaException("计算公式中括号不能为中文");
    }

    if (calculateFormula.indexOf("）") > 0) {
      logger.error("计算公式中括号不能为中文");
      throw new FormulaException("计算公式中括号不能为中文");
    }


    if (calculateFormula.indexOf("[") > 0) {
      logger.error("计算公式中括号不能有[的括号，请用(替换");
      throw new FormulaException("计算公式中括号不能有[的括号，请用(替换");
    }

    if (calculateFormula.indexOf("]") > 0) {
      logger.error("计算公式中括号不能有]的括号，请用)替换");
      throw new FormulaException("计算公式中括号不能有]的括号，请用)替换");
    }

    if (calculateFormula.indexOf("【") > 0) {
      logger.error("计算公式中括号不能为中文");
      throw new FormulaException("计算公式中括号不能为中文");
    }

    if (isParentheses) {

      int count = 0;
      int endcount = 0;
      String endTempStr = calculateFormula;
      String tempStr = calculateFormula;
      // Counts by cutting the text after each match; only the totals are compared, not their
      // order.
      while (tempStr.indexOf("(") != -1) {
        count++;
        tempStr = tempStr.substring(tempStr.indexOf("(") + 1);
      }
      while (endTempStr.indexOf(")") != -1) {
        endcount++;
        endTempStr = endTempStr.substring(endTempStr.indexOf(")") + 1);
      }
      if (count != endcount) {
        logger.error("计算公式中括号需要成对出现");
        throw new FormulaException("计算公式中括号需要成对出现");
      }

    }


    if (calculateFormula.indexOf("=") < 0) {
      logger.error("计算公式中缺少结果等于号(=)");
      throw new FormulaException("计算公式中缺少结果等于号(=)");
    }

    // split drops trailing empty strings, so "y=" gives length 1 and "y==x" gives length 3, and
    // both are rejected.
    String[] splitFormula = calculateFormula.split("=");
    if (splitFormula.length != 2) {
      logger.error("计算公式拼写不正确，请检查");
      throw new FormulaException("计算公式拼写不正确，请检查");
    }
    // 处理后的字符串，为计算因子
    String tempFormulaStr = splitFormula[1].replaceAll("\\∑", "").replaceAll("\\(", "")
        .replaceAll("\\)", "").replaceAll("\\[", "").replaceAll("\\]", "").replaceAll("\\*", "\\|")
        .replaceAll("\\/", "\\|").replaceAll("\\-", "\\|").replaceAll("\\+", "\\|");

    String[] tempColumnStr = tempFormulaStr.split("\\|");
    for (String s : tempColumnStr) {
      if (!"".equals(s)) {
        // Parentheses are already gone, so "java.lang.Math.pow(a,2)" arrives as
        // "java.lang.Math.powa,2"; removing the prefix leaves "a,2", and only a is recorded.
        if (s.trim().startsWith("java.lang.Math")) {
          String math = s.trim().replaceAll("java.lang.Math.pow", "");
          String[] mathFields = math.split(",");
          for (String f : mathFields) {
            if (!isNumeric(f)) {
              columnInfos.add(new ColumnInfo(f, "BigDecimal", "输入值：" + f));
            }
          }
        } else if (!isNumeric(s.trim())) {
          String name = s.trim();
          String type = "BigDecimal";
          String comment = "输入值：" + s;
          ColumnInfo c = new ColumnInfo(name, type, comment);
          if (s.startsWith("nested_")) {
            nestedColumnInfos.add(c);
          } else {
            columnInfos.add(c);
          }

        }
      }
    }

    return splitFormula[1];
  }

  private boolean isNumeric(String str) {
    // Accepts digits with an optional fraction, such as "12" or ".5", and also the empty string,
    // but not signs or exponents such as 1e3.
    Pattern pattern = Pattern.compile("[0-9]*(\\.[0-9]+)?");
    return pattern.matcher(str).matches();
  }

  /**
   * 获取计算因子对应的对象中的值
   */
  private BigDecimal getFactorVal(String factorName, FactorData factorData) throws Exception {
    // A factor absent from the map and one mapped to null give the same FormulaException.
    BigDecimal result = factorData.get(factorName);
    if (result == null) {
      throw new FormulaException("公式因子" + factorName + "的为NULL");
    }
    return result;
  }

  /**
   * 判断计算表达式是否为嵌套公式（包含nested_因子）
   *
   * @param formulaExpress
   * @return
   */
  private boolean checkedNested(String formulaExpress) {
    boolean flag = false;
    // Any occurrence of nested_ counts, even inside a longer name.
    if (formulaExpress.indexOf("nested_") >= 0) {
      flag = true;
    }
    return flag;
  }

  /**
   * 验证嵌套公式是否正确
   *
   * @param formulaExpress 计算公式
   * @param nestedDatas 嵌套数据表达式的值
   * @return
   */
  private List<Object> checkedNestedRight(String formulaExpress, List<NestedData> nestedDatas) {
    List<Object> checkedRes = new ArrayList<Object>();
    boolean flag = true;
    // Each name is replaced as a whole word with its doubleValue in parentheses; with an empty
    // list nothing changes, so any nested_ left makes the flag false.
    for (NestedData g : nestedDatas) {
      formulaExpress = formulaExpress.replaceAll("\\b" + g.getNestedName() + "\\b",
          "(" + g.getNdestedVal().doubleValue() + ")");
    }
    if (formulaExpress.indexOf("nested_") >= 0) {
      flag = false;
    }

    checkedRes.add(flag);
    checkedRes.add(formulaExpress);
    return checkedRes;
  }

  private void setFormulaExpress(String formulaExpress) {
    this.formulaExpress = formulaExpress;
  }
}
