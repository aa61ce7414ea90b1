package com.valdedex.webcore.html;

/**
 * HTML词法分析类
 */
public class HTMLTokenizer {
}
