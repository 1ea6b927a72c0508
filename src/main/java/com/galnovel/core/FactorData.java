package com.galnovel.core;

import java.math.BigDecimal;
import java.util.HashMap;

/**
 * 计算公式因数集合
 */
public class FactorData extends HashMap<String, BigDecimal> {

}
