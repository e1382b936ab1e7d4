// Stand-in for the unpublished nl.zenvaro library: only the member that DocstoreFilter calls.
package nl.zenvaro.servlets.log4j;

import javax.servlet.ServletContext;

import org.apache.log4j.NDC;

public class InitServlet {
    /**
     * Push the context's name (its path where it has none) onto log4j's NDC, so that log lines
     * carry it.
     */
    public static void setNDC(ServletContext lContext) {
        String lName = lContext.getServletContextName();
        NDC.push(lName == null ? lContext.getContextPath() : lName);
    }
}
