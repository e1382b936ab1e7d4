// Stand-in for the web application behind DocstoreFilter: it lists the parameters it is handed,
// a line each, and the number of bytes it read from the body.
package nl.evlavel.docstore.stub;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.Enumeration;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ApplicationServlet extends HttpServlet {
    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
        response.setContentType("text/plain");
        PrintWriter lOut = response.getWriter();
        for (Enumeration<String> lNames = request.getParameterNames(); lNames.hasMoreElements();) {
            String lName = lNames.nextElement();
            lOut.println(lName + "=" + String.join(",", request.getParameterValues(lName)));
        }
        long lBytes = 0;
        InputStream lIn = request.getInputStream();
        while (lIn.read() != -1)
            lBytes++;
        lOut.println("body: " + lBytes + " bytes");
    }
}
