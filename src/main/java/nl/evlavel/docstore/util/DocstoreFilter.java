/*
 * Intercepts multipart POST uploads, sends each form field and uploaded file on to a Docstore
 * server as a new multipart POST, and then passes the request down the chain in a wrapper.
 * doFilter collects the request's query parameters into a sorted map, and saveToDocstore adds the
 * body's form fields and upload file names to that same map. The map is then used both to fill
 * placeholders in the Docstore URL and to answer the wrapper's parameter calls. The base URL and
 * the app-to-Docstore URL table are loaded once, on the first multipart request, and one static
 * HttpClient is shared by every request thread.
 */
package nl.evlavel.docstore.util;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.concurrent.ThreadFactory;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;

import nl.zenvaro.servlets.log4j.InitServlet;
import nl.zenvaro.util.ConfigurationProperties;
import nl.zenvaro.util.IteratorToEnumerationAdapter;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.URIException;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.multipart.FilePart;
import org.apache.commons.httpclient.methods.multipart.MultipartRequestEntity;
import org.apache.commons.httpclient.methods.multipart.Part;
import org.apache.commons.httpclient.methods.multipart.StringPart;
import org.apache.commons.httpclient.util.URIUtil;
import org.apache.log4j.Logger;

public class DocstoreFilter implements Filter {
    /** Version id. */
    public static final String SOURCECODE_VERSION = "$Revision: 1.13 $";

    /**
     * Our log.
     */
    static Logger log4j = Logger.getLogger(
    		DocstoreFilter.class.getName());

	/**
	 * Sets up only the upload item factory; the Docstore configuration is loaded later by doInit,
	 * on the first multipart request.
	 */
	public void init(FilterConfig filterConfig) throws ServletException {
		InitServlet.setNDC(filterConfig.getServletContext());
		if (log4j.isDebugEnabled())
            log4j.debug("initializing " + this.getClass().getName());

		iFileItemFactory = new DiskFileItemFactory();

		ServletContext servletContext = filterConfig.getServletContext();
        // The servlet container's standard temp directory, used both for upload items too large to
        // keep in memory and for the temp files created in saveToDocstore.
        iRepository = (File) servletContext.getAttribute("javax.servlet.context.tempdir");
        iFileItemFactory.setRepository(iRepository);
	}

	/**
	 * Reads the base URL and the URL table from ConfigurationProperties; doFilter calls it under
	 * the instance lock before the first saveToDocstore, which needs both values.
	 */
	public void doInit() {
        if (log4j.isDebugEnabled())
            log4j.debug("initializing " + this.getClass().getName());

        iConfigurationProperties = ConfigurationProperties.get();

        iBaseurl = iConfigurationProperties.get2(this, "baseurl");
        if (log4j.isDebugEnabled())
        	log4j.debug("Baseurl=" + iBaseurl);

        iUrls = new HashMap<String, Properties>();

        // Each grouped value is cast to Properties and is read by getDocstoreUrl through its "app"
        // and "docstore" keys.
        Properties lProperties = iConfigurationProperties.getGroupedCollection("DocstoreFilter.urls");
        for (Object lKey : lProperties.keySet()) {
        	iUrls.put((String) lKey, (Properties) lProperties.get(lKey));
        }

        if (log4j.isDebugEnabled())
        	log4j.debug("Urls=" + iUrls);
	}

	/**
	 * Both are written once by doInit and are volatile, so request threads see them once
	 * iInitialized is set.
	 */
	private volatile String iBaseurl=null;
	private volatile Map<String, Properties> iUrls=null;
	private DiskFileItemFactory iFileItemFactory = null;
	File iRepository=null;
	/**
	 * Static, so it is shared by every instance of the filter and created lazily under the class
	 * lock in saveToDocstore.
	 */
	private static HttpClient client;

	volatile boolean iInitialized = false;

	private ConfigurationProperties iConfigurationProperties = null;

	public void doFilter(ServletRequest request, ServletResponse response,
			FilterChain chain) throws IOException, ServletException {

		// Only POST requests whose content type starts with "multipart/" take the upload path; any
		// other request passes through unchanged.
		if (request instanceof HttpServletRequest && isMultipartContent((HttpServletRequest) request)) {
			HttpServletRequest lRequest = (HttpServletRequest) request;
			HttpServletResponse lResponse = (HttpServletResponse) response;

			// The map is built before the body is parsed, so query-string values come first in
			// each list and body values are appended after them.
			Map<String, List<String>> lParameters = getParametersFromRequest(lRequest);

	        // The flag is checked and set inside the lock, so doInit runs once even when several
	        // uploads arrive together.
	        synchronized (this) {
	        	if (!iInitialized ) {
		        	doInit();
		        	iInitialized = true;
	        	}
	        }

	        // Parsing here consumes the request body, and form fields and file names are added to
	        // lParameters as a side effect; the chain is still called afterwards whatever status
	        // this set.
	        saveToDocstore(lRequest, lResponse, lParameters);

			// Must come after saveToDocstore, because the arrays are copies and would miss the
			// body's fields if made earlier.
			Map<String, String[]> lParameterArrays = createArrayVersionOfParameters(lParameters);

			HttpServletRequestWrapper lHttpServletRequestWrapper = createAnonymousRequestWrapper(lRequest, lParameters,
					lParameterArrays);

			if (log4j.isDebugEnabled())
				log4j.debug("File upload handled, now pushing request up the chain");

			chain.doFilter(lHttpServletRequestWrapper, lResponse);

			if (log4j.isDebugEnabled())
				log4j.debug("request is back from the chain");
		} else {
			if (log4j.isDebugEnabled())
				log4j.debug("Not a file upload, pushing request up the chain");

			chain.doFilter(request, response);
			if (log4j.isDebugEnabled())
				log4j.debug("request is back from the chain");
		}
	}

	/**
	 * Parses the multipart body, sends its fields and files to the Docstore URL and deletes the
	 * temp files again; on a parse error or a Docstore status other than 200 or 302 it sets 500 on
	 * the response and returns.
	 */
	private void saveToDocstore(HttpServletRequest lRequest, HttpServletResponse lResponse,
			Map<String, List<String>> lParameters)
			throws IOException, ServletException {
		///////////////////////////////////////////////////
		// Check the POST request, the source of our uploaded file(s):
		///////////////////////////////////////////////////
		if (log4j.isDebugEnabled())
			log4j.debug("POST request=" + lRequest);

		// Determine whether this is a multipart request:
		boolean isMultipart = ServletFileUpload.isMultipartContent(lRequest);
		if (log4j.isDebugEnabled())
			log4j.debug("Is multipart=" + isMultipart);

		// Now send the uploaded data to Docstore:
		//
		ServletFileUpload upload = new ServletFileUpload(iFileItemFactory);

		List<Part> lParts = new ArrayList<Part>();
		List<File> lFiles = new ArrayList<File>();
		// Form fields without a charset of their own are decoded with the request's, where it has one.
		String lCharset = lRequest.getCharacterEncoding();
		try {
			// Parsing reads the whole input stream, which is why the wrapper later serves an empty
			// stream.
			List<FileItem> items = upload.parseRequest(lRequest);

			if (log4j.isDebugEnabled())
				log4j.debug("Request parsed=" + items);

			// walk all items in this request. note: we put the formfields into the query string,
			// but we also send them as formfield to docstore
			Iterator<FileItem> iter = items.iterator();
			while (iter.hasNext()) {
				FileItem item = iter.next();
				if (log4j.isDebugEnabled())
					log4j.debug("File item=" + item);

				if (item.isFormField()) {
					//
					// handle as formfield (= param in docstore):
					//
					if (lCharset != null)
						((DiskFileItem) item).setDefaultCharset(lCharset);

					// put value in parameters, to be able to send them as query params to docstore
					handleParameter(lParameters, item);

					// send formfield to docstore as well:
					StringPart lPart = new StringPart(item.getFieldName(), item.getString(), lCharset);
					lParts.add(lPart);
				} else {
					//
					// handle as file:
					//
					String lFileName = item.getName();
		            // a temp file of its own, so uploads of the same name don't overwrite each other
		            File uploadedFile = File.createTempFile("docstore", null, iRepository);
		            // Recorded before the write, so a failed write still leaves the file listed
		            // for deletion in the catch block.
		            lFiles.add(uploadedFile);

		            // write file to the temp repository:
					item.write(uploadedFile);
		            // The part keeps the client-supplied name and, as file name, its last path
		            // element, while the data comes from the temp file.
		            lParts.add(new FilePart(lFileName, new File(lFileName).getName(), uploadedFile));

		            // add name of file to parameters, so we can send it as query param to docstore
		            addValueToParameters(lParameters, item.getFieldName(), lFileName);
				}
			}
		} catch (Exception e) {
			// Nothing is posted on this path, though lParameters may already hold the fields read
			// before the error.
			log4j.warn("Error parsing request", e);
			lResponse.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			// remove the temp files written before the error:
			for (File lFile : lFiles)
				lFile.delete();

			return;
		}

		// One client for all request threads, so its connection manager must be thread-safe.
		synchronized (DocstoreFilter.class) {
			if (client == null)
				client = new HttpClient(new MultiThreadedHttpConnectionManager());
		}

		// send it to docstore:
		String lPath = getDocstoreUrl(lRequest, lParameters);
		// getDocstoreUrl needs the body's form fields already in lParameters, because they can
		// fill placeholders in the URL.
		PostMethod post = new PostMethod(lPath);
		if (log4j.isDebugEnabled())
			log4j.debug("Call docstore with path:" + lPath);

		post.setRequestEntity(new MultipartRequestEntity(lParts.toArray(new Part[0]), post.getParams()));

		try {
			int postStatus = client.executeMethod(post);

			// A 302 counts as success like 200; for example a 404 logs the Docstore response body
			// and turns into a 500 on this response.
			if ((postStatus != HttpServletResponse.SC_OK) &&
				(postStatus != HttpServletResponse.SC_MOVED_TEMPORARILY)) {
				log4j.warn("Error send request to docstore, statuscode: " + postStatus);
				log4j.warn("Post returned: " + post.getResponseBodyAsString());

				// put 500 status in response:
				lResponse.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
				return;
			}
		} finally {
			// hand the connection back to the client's connection manager:
			post.releaseConnection();

			// clean up the tempfiles:
			for (File lFile : lFiles) {
				// Temp files are removed once Docstore has answered or failed, whatever the status.
				lFile.delete();
			}
		}
	}

	/**
	 * The wrapper answers parameter calls from the merged map, and it presents the body as empty
	 * plain text so that later filters or servlets do not try to parse the multipart data again.
	 */
	private HttpServletRequestWrapper createAnonymousRequestWrapper(
			HttpServletRequest lRequest,
			Map<String, List<String>> lParameters,
			Map<String, String[]> lParameterArrays) {
		return new HttpServletRequestWrapper(lRequest) {
			@Override
			public String getParameter(String name) 
			{
				// The first value wins, so a query-string value hides a form field of the same
				// name; a missing name gives null.
				List<String> lValues = lParameters.get(name);

				return(
						lValues == null ?
								null :
								lValues.get(0)
						);
			}

			@Override
			public Map<String, String[]> getParameterMap()
			{
				return Collections.unmodifiableMap( lParameterArrays );
			}

			@Override
			public Enumeration<String> getParameterNames()
			{
				// Iterates the TreeMap's keys, so the names come out in sorted order.
				return new IteratorToEnumerationAdapter(lParameters.keySet().iterator());
			}

			@Override
			public String[] getParameterValues(String name) 
			{
				return lParameterArrays.get( name );
			}

			public String getContentType() {
				return "TEXT/PLAIN";
			};

			public int getContentLength() {
				return 0;
			};

			public ServletInputStream getInputStream()
			{
				return new ServletInputStream() {
					public int read() throws IOException {
						return -1;
					}
				};
			}
		};
	}

	/**
	 * Create an array version of a list of strings (for use in anonymousservletrequest).
	 */
	private Map<String, String[]> createArrayVersionOfParameters(
			Map<String, List<String>> lParameters) {
		// A sorted map, matching the ordering of getParameterNames.
		Map<String, String[]> lParameterArrays = new TreeMap<String, String[]>();
		for (String lName : lParameters.keySet()) {
			lParameterArrays.put(lName, lParameters.get(lName).toArray(new String[0]));
		}
		return lParameterArrays;
	}

	/** add value, but only if not null */
	private void addValueToParameters(Map<String, List<String>> lParameters,
			String lName, String lValue) {
		// Skips a null value; a file item's getName can be null, and such an item then adds no
		// parameter.
		if (lValue == null)
			return;

		if (!lParameters.containsKey(lName))
			lParameters.put(lName, new ArrayList<String>());
		lParameters.get(lName).add(lValue);
	}

	private void handleParameter(Map<String, List<String>> lParameters, FileItem lItem)
			throws UnsupportedEncodingException {
		// Only form fields are recorded; getString decodes with the default charset that
		// saveToDocstore may have set on the item just before.
		if (lItem.isFormField()) {
			String lName = lItem.getFieldName();
			String lValue = lItem.getString();

			if (log4j.isDebugEnabled())
				log4j.debug("param; name=" + lName + ", value=" + lValue);

			if (!lParameters.containsKey(lName))
				lParameters.put(lName, new ArrayList<String>());
			lParameters.get(lName).add(lValue);
		}
	}


	/**
	 * Copies all values of each request parameter into lists in a TreeMap, so the lists can take
	 * more values later and the names stay sorted.
	 */
	private Map<String, List<String>> getParametersFromRequest(ServletRequest request) {
		Map<String, List<String>> lParameters = new TreeMap<String, List<String>>();
		for (Enumeration<String> lEnum = request.getParameterNames();
				lEnum.hasMoreElements();) {
			String lName = lEnum.nextElement();
			String[] lValues = request.getParameterValues(lName);
			if (log4j.isDebugEnabled())
				log4j.debug("queryparam; name=" + lName + ", value=" + Arrays.asList(lValues));

			if (!lParameters.containsKey(lName))
				lParameters.put(lName, new ArrayList<String>());
			lParameters.get(lName).addAll(Arrays.asList(lValues));
		}
		return lParameters;
	}

	public void destroy() {
	}

	/**
	 * Gives each thread the prefix "DocstoreServlet", for example "DocstoreServlet Thread-3", and
	 * marks it as a daemon so it does not keep the JVM alive.
	 */
	class DocstoreThreadFactory implements ThreadFactory {
		@Override
		public Thread newThread(Runnable r) {
			Thread lThread = new Thread(r);

			lThread.setName("DocstoreServlet " + lThread.getName());
			lThread.setDaemon(true);
			return lThread;
		}
	}

	private String getDocstoreUrl(HttpServletRequest request, Map<String, List<String>> parameters) {
		// Removes the context path from the request URI, for example "/ctx/upload" with context
		// "/ctx" gives "/upload", which is then matched against each entry's "app" property.
		String lAppUrl = request.getRequestURI().substring(request.getContextPath().length());

		if (log4j.isDebugEnabled())
			log4j.debug("PIPE: Determining DOCSTORE url for: " + lAppUrl);

		if (log4j.isDebugEnabled())
			log4j.debug("PIPE: Determining DOCSTORE using: " + iUrls);

		// determine docstore url:
		String lDocstoreUrl = null;
		// The whole table is scanned, so if several entries match, the last one in HashMap
		// iteration order is used.
		for (String lId : iUrls.keySet()) {
			String lCandidateAppUrl = iUrls.get(lId).getProperty("app");
			String lCandidateDocstoreUrl = iUrls.get(lId).getProperty("docstore");

			if (lCandidateAppUrl.equals(lAppUrl)) {
				lDocstoreUrl = lCandidateDocstoreUrl;
			}
		}

		// replace param names for actual (encoded) values:
		String lUrl;
		try {
			// The URL is encoded before the substitution, so each placeholder below is searched
			// for in its encoded form and the encoded value is put in its place.
			lUrl = URIUtil.encodePathQuery(iBaseurl + lDocstoreUrl);

			if (log4j.isDebugEnabled())
				log4j.debug("PIPE: Full docstore url: " + lUrl);

	        for (String lName : parameters.keySet()) {
	        	// Only the first value of each parameter is used; for a "docstore" entry
	        	// "/put?name=%title%" and title "a b", the placeholder becomes the query-encoded
	        	// "a%20b".
	        	String lValue = parameters.get(lName).get(0);

	    		if (log4j.isDebugEnabled())
	    			log4j.debug("PIPE: replace %" + lName + "% with '" + lValue + "'");

	        	if (lValue == null)
	        		continue;

	        	lUrl = lUrl.replace(URIUtil.encodePathQuery("%" + lName + "%"), URIUtil.encodeWithinQuery(lValue));
	        }
		} catch (URIException e) {
			// An encoding failure is turned into an unchecked exception, which leaves doFilter
			// before the chain is called.
			throw new IllegalStateException(e);
		}

		if (log4j.isDebugEnabled())
			log4j.debug("PIPE: Full docstore url after replace: " + lUrl);

		return lUrl;
	}

    public static final boolean isMultipartContent(
            HttpServletRequest request) {
    	// The method is compared in lower case, so "POST" and "post" both pass, while "GET"
    	// returns false.
    	if (!"post".equals(request.getMethod().toLowerCase())) {
    		return false;
    	}
        String contentType = request.getContentType();
        if (contentType == null) {
           return false;
        }
        // A case-insensitive prefix test, so "Multipart/form-data; boundary=x" returns true and
        // "application/json" returns false.
        if (contentType.toLowerCase().startsWith("multipart/")) {
           return true;
        }
        return false;
     }
}
