package com.cj.destroy;

import java.io.File;
import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 *
 * <p>Purpose. The servlet filter that deletes file after it was
 * transfered to client and request ended.</p>
 */
public class DestroyFilter implements Filter {

    private FilterConfig config;

    private static boolean no_init = true;
    private static final String CPR = "(c) Example Software mailto:info@vendor.example";
    private static final String VERSION = "ver. 1.2";

    public void init(FilterConfig config)  throws ServletException
    {
        // Store the config
        this.config = config;

        // And report ourself as initiated
        no_init = false;
        System.out.println("Destroy filter " + CPR + " " + VERSION);
    }

    public void destroy() {
        // Set config to null to ready to load again
        this.config = null;
    }

    public FilterConfig getFilterConfig() {
        return config;
    }
    public void setFilterConfig(FilterConfig config) {
        if (no_init)
        {
            no_init = false;
            this.config = config;
            System.out.println("Destroy filter " + CPR + " " + VERSION);
        }
    }

    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException,ServletException
    {

        // Take response object
        HttpServletResponse response_h = (HttpServletResponse)response;

        // Get requested path within the web application
        HttpServletRequest request_h = (HttpServletRequest)request;
        String uri = request_h.getRequestURI().substring(request_h.getContextPath().length());

        // Convert URI to realpath
        String file_name = config.getServletContext().getRealPath(uri);

        // If URI maps to a real path
        if (file_name != null)
        {
            // Create File object
            File ifile = new File(file_name);

            // If it is a regular file inside the web application - serve it and delete it afterwards
            if (ifile != null && ifile.isFile() && isInsideBase(ifile))
            {
                /* RESPONSE NO CACHE BEGIN */
                response_h.setHeader("Cache-Control", "no-cache");
                response_h.setHeader("Expires", "0");
                response_h.setHeader("Pragma", "No-cache");
                /* RESPONSE NO CACHE END */

                // Call -> do other filters
                chain.doFilter(request, response);

                // Delete file after call was ended
                ifile.delete();
            }
            // Not a regular file - leave it to the container
            else if (!ifile.isFile())
                chain.doFilter(request, response);
        }
        else
            chain.doFilter(request, response);
    }

    private boolean isInsideBase(File file) throws IOException
    {
        String base = config.getServletContext().getRealPath("/");
        if (base == null)
            return false;
        String basePath = new File(base).getCanonicalPath();
        if (!basePath.endsWith(File.separator))
            basePath = basePath + File.separator;
        return file.getCanonicalPath().startsWith(basePath);
    }
}
