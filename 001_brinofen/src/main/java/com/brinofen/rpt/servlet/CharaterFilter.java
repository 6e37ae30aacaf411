/*
 * A servlet filter that scans every value of every request parameter and, at the first value
 * isScript flags, logs it at info level and redirects the client to the address read from the
 * "redirectURL" init parameter instead of continuing the chain. Requests with no flagged value
 * pass through unchanged. init must run before doFilter so the redirect address is set.
 */
package com.brinofen.rpt.servlet;

import com.brinofen.hilog4j.HiLog;
import com.brinofen.hilog4j.Logger;

import java.io.IOException;
import java.util.Enumeration;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 特殊字符过虑器
 */
public class CharaterFilter implements Filter {
    /**
     * Writes to the "WEBINPUT.trc" logger and is used only to record flagged values.
     */
    private Logger log = HiLog.getLogger("WEBINPUT.trc");
    protected FilterConfig filterConfig = null;
    private String redirectURL; // 转向地址

    /**
     * 初始化函数
     * 
     * @param filterConfig
     * @throws ServletException
     */
    public void init(FilterConfig filterConfig) throws ServletException {
        this.filterConfig = filterConfig;
        /* 从初始化参数中获得转向地址 */
        redirectURL = filterConfig.getInitParameter("redirectURL");
    }

    public CharaterFilter() {
    }

    public void destroy() {
    }

    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse,
            FilterChain filterChain) throws IOException, ServletException {

        HttpServletRequest request = (HttpServletRequest) servletRequest;
        HttpServletResponse response = (HttpServletResponse) servletResponse;
        Enumeration en = request.getParameterNames();

        // Walks each parameter name and every value of multi-valued parameters, and stops at the
        // first flagged value.
        while (en.hasMoreElements())   // loop param
        { 
            String name = (String)en.nextElement();
            String[] values = request.getParameterValues(name);
            for (int i = 0; i < values.length; i++) {
                if (this.isScript(values[i])) {
            	    if (log.isInfoEnabled()) {
            		log.info("发现特殊字符:["+name+"]:["+values[i]+"]");
            	    }
                    // Returning right after the redirect keeps the chain from running on a
                    // response that has already been redirected.
                    response.sendRedirect(redirectURL);
                    return;
                }
            }
        }  
        // Reached only when no value was flagged.
        filterChain.doFilter(servletRequest, servletResponse);
    }
    
    /**
     * 判断请求参数是否含有非正常字符
     * 
     * @param paramValue 输入域值
     * @return true:含有非法字符;
     * @return false:不含非法字符;
     */

    public boolean isScript(String paramValue) {
        // Null or empty values count as clean.
        if (paramValue == null || paramValue.length() <= 0)
            return false;
        paramValue.replace('\"', ' ');
    
        // A value is clean only if it has none of the ten listed characters and contains neither
        // "alert" nor "script". For example, "abc" gives false, while "a(b" and "alert1" give
        // true. The match is case-sensitive, so "SCRIPT" passes.
        if (   paramValue.indexOf("&") < 0
            && paramValue.indexOf("<") < 0
            && paramValue.indexOf(">") < 0
            && paramValue.indexOf("'") < 0
            && paramValue.indexOf("\"") < 0
            && paramValue.indexOf("$") < 0
            && paramValue.indexOf("%") < 0
            && paramValue.indexOf(";") < 0
            && paramValue.indexOf("(") < 0
            && paramValue.indexOf(")") < 0
           ) {
            if (   paramValue.indexOf("alert") < 0
                && paramValue.indexOf("script") < 0
               )  return false;
        }
        return true;
    }
    /**
     * Uses the same null and empty rule but flags only <, >, ' and ". So "a&b" gives false here,
     * while isScript returns true for it.
     */
    public boolean isScriptNotAnd(String paramValue) {
        if (paramValue == null || paramValue.length() <= 0) return false;
    
        if (   paramValue.indexOf("<") < 0
            && paramValue.indexOf(">") < 0
            && paramValue.indexOf("'") < 0
            && paramValue.indexOf("\"") < 0
           )  return false;

        return true;
    }
}
