package com.brinofen.stub;

import java.io.IOException;
import java.util.HashMap;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Stand-in for the platform's merchant sign-in, which is not rebuilt: a request carrying MERC_ID
 * puts session attribute MER_INF, a HashMap with MERC_ID, then goes on to the upload page.
 */
public class HiSignInServlet extends HttpServlet {
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String mercId = request.getParameter("MERC_ID");
        if (mercId != null && mercId.length() > 0) {
            HashMap<String, String> merInf = new HashMap<String, String>();
            merInf.put("MERC_ID", mercId);
            request.getSession().setAttribute("MER_INF", merInf);
        }
        response.sendRedirect(request.getContextPath() + "/index.html");
    }
}
