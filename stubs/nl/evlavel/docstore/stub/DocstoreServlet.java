// Stand-in for the Docstore server: a multipart POST to /docstore/store?name=N stores the first file
// part as document N in a folder under the context's temp dir; GET /docstore/N gives it back.
package nl.evlavel.docstore.stub;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;

public class DocstoreServlet extends HttpServlet {
    private File iFolder;

    @Override
    public void init() {
        iFolder = new File((File) getServletContext().getAttribute("javax.servlet.context.tempdir"), "docstore");
        iFolder.mkdirs();
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response)
            throws IOException, ServletException {
        if (!"/store".equals(request.getPathInfo())) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        try {
            for (FileItem lItem : new ServletFileUpload(new DiskFileItemFactory()).parseRequest(request)) {
                if (!lItem.isFormField()) {
                    lItem.write(getDocument(request.getParameter("name")));
                    return;
                }
            }
        } catch (Exception e) {
            throw new ServletException(e);
        }
        response.sendError(HttpServletResponse.SC_BAD_REQUEST, "no file part");
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        File lDocument = getDocument(request.getPathInfo().substring(1));
        if (!lDocument.isFile()) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        Files.copy(lDocument.toPath(), response.getOutputStream());
    }

    /** The file of document lName; only its last path element counts. */
    private File getDocument(String lName) {
        return new File(iFolder, new File(lName).getName());
    }
}
