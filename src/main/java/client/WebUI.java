/*
 * Serves a small HTML interface on the loopback address, one request per connection. It shows
 * traffic statistics, edits the port-mapping list and changes the proxy and compression settings.
 * run accepts a connection and reads one buffer. It hands the text to process, which routes a GET
 * URL to a page builder or to a handler. The handlers parse a query, change the shared settings
 * Vector or RCodes values, and save them through IniReader. Statistics pages come from overwriting
 * blank runs in a fixed template, at offsets found once and kept in static fields. Setting
 * shutDown, from the shutdown page or from shutdown(), ends the accept loop.
 */
package client;

import telvabex.Localiser;
import telvabex.StdOutLogRecorder;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.text.DateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

import lib.GenericLogRecorder;
import lib.GenericTunnelDispatcher;
import lib.IniReader;
import lib.RCodes;

/**
 * Local web interface of the client: statistics, port mapping and settings.
 */
public class WebUI {
    /** when true, the statistics page offers a shutdown link */
    public boolean standAlone = true;
    /** refer to parent tunnel server here */
    public ClientTunnelDispatcher server = null;
    /**
     * Streams and socket of the connection being served; run replaces them for each accepted
     * connection and closes them after the reply.
     */
    private DataInputStream input = null;
    private PrintWriter     output = null;
    Socket socket;
    /**
     * Listening socket bound in run; shutdown closes it from outside the loop.
     */
    ServerSocket ss;
    /**
     * Checked by run before each accept; once true, process answers every request with the goodbye
     * page.
     */
    boolean shutDown = false;
    /**
     * Status codes written into the reply's status line; the 405, 404 and 403 replies consist of
     * the status line alone.
     */
    public static final int HTTP_BAD_METHOD = 405;
    public static final int HTTP_NOT_FOUND = 404;
    public static final int HTTP_FORBIDDEN = 403;
    public static final int HTTP_OK = 200;
    /**
     * Receives one read of a request; anything beyond 2048 bytes, or beyond what the first read
     * returns, never reaches process.
     */
    byte[] inputBuff = new byte[2048];
    /**
     * Character offsets into the chosen statistics template where each figure is written. A value
     * of -1 means not yet found; prepareStatReply computes them all on its first call, guarded
     * only by globalInComprIndex. Being static, they are shared by every instance.
     */
    static int globalInComprIndex = -1, globalOutComprIndex = -1, globalTotalComprIndex = -1;
    static int globalInUnComprIndex = -1, globalOutUnComprIndex = -1, globalTotalUnComprIndex = -1;
    static int globalRatioInIndex = -1, globalRatioOutIndex = -1, globalRatioTotalIndex = -1;
    static int loadStrIndex = -1, lastUpdateIndex = -1;
    /**
     * The local* offsets belong to the "since last refresh" table, which only the desktop template
     * has.
     */
    static int localInComprIndex = -1, localOutComprIndex = -1, localTotalComprIndex = -1;
    static int localInUnComprIndex = -1, localOutUnComprIndex = -1, localTotalUnComprIndex = -1;
    static int localRatioInIndex = -1, localRatioOutIndex = -1, localRatioTotalIndex = -1;
    /**
     * Single-column template used when RCodes.MOBILE is set. Each value follows a label colon in a
     * run of spaces, 15 for byte counts and 5 for ratios. The start time is formatted once, when
     * the class is initialised.
     */
    static String statHTMLMIDPstr = new StringBuffer("<html><head><title>zipway.example Web Interface</title><META HTTP-EQUIV=\"Pragma\" CONTENT=\"no-cache\"><META HTTP-EQUIV=\"Expires\" CONTENT=\"-1\"></head><body><a href=\"stat.html\" title=\"refresh stat\">statistics (refresh)</a>&nbsp;|&nbsp;<a href=\"mapping.html\" title=\"port mapping\">port mapping</a>&nbsp;|&nbsp;<a href=\"web.html\" title=\"web\">web</a>&nbsp;|&nbsp;<a href=\"about.html\" title=\"about\">about</a><br><br>running since: ").append(
            (DateFormat.getDateTimeInstance().format(new Date(System.currentTimeMillis())))).append(
                "<br><tt>").append("<b>in</b><br>").append("..compressed:               <br>").append("uncompressed:               <br>").append(
                "compr. ratio:     <br>").append("<b>out</b><br>").append("..compressed:               <br>").append("uncompressed:               <br>").append(
                    "compr. ratio:     <br>").append("<b>total</b><br>").append("..compressed:               <br>").append("uncompressed:               <br></tt>").append(
                        "compr. ratio:     <br>").append("open tunnels:    ").append("<br><br>").append(
                            "<a href=\"shutdown.html\" title=\"shutdown\">shutdown</a>").append(
                                "</body><HEAD><META HTTP-EQUIV=\"Pragma\" CONTENT=\"no-cache\"><META HTTP-EQUIV=\"Expires\" CONTENT=\"-1\"></HEAD></html>").toString();
    /**
     * Desktop template: two tables of In, Out and Total rows, the first for totals and the second
     * for the change since the previous statistics page. Each row holds two 15-space cells for
     * byte counts and one 4-space cell for the ratio. It ends without closing its outer table; one
     * of the two tails below is appended per reply.
     */
    static String statHTMLstr = new StringBuffer("<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\"\"http://www.w3.org/TR/html4/loose.dtd\"><html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=iso-8859-1\"><META HTTP-EQUIV=\"Pragma\" CONTENT=\"no-cache\"><META HTTP-EQUIV=\"Expires\" CONTENT=\"-1\"><title>zipway.example Web Interface</title><style type=\"text/css\"><!--.style1 {font-family: Verdana, Arial, Helvetica, sans-serif;letter-spacing: 0.4px;\tfont-size: .6em;line-height: 1.5em;font-weight: normal;font-style: normal;}--></style></head><body class=\"style1\"><table width=\"100%\" height=\"100%\" align=\"center\"><tr><td align=\"center\" valign=\"top\"><a href=\"stat.html\" title=\"refresh stat\">statistics (refresh)</a>&nbsp;|&nbsp;<a href=\"mapping.html\" title=\"port mapping\">port mapping</a>&nbsp;|&nbsp;<a href=\"web.html\" title=\"Web\">web</a>&nbsp;|&nbsp;<a href=\"about.html\" title=\"about\">about</a><br><br>running since: ").append(
            (DateFormat.getDateTimeInstance().format(new Date(System.currentTimeMillis())))).append("<table  border=\"0\" cellspacing=\"2\">").append(
                "<tr><td></td>").append("<td bgcolor=\"#EEEEEE\">&nbsp;compressed&nbsp;</td>").append("<td bgcolor=\"#EEEEEE\">&nbsp;uncompressed&nbsp;</td>").append(
                    "<td bgcolor=\"#EEEEEE\">&nbsp;ratio&nbsp;</td>").append("</tr><tr>").append("<td align=\"right\">In:</td>").append("<td>               </td>").append(
                        "<td>               </td>").append("<td>    </td>").append("</tr><tr>").append(
                            "<td align=\"right\">Out:</td>").append("<td>               </td>").append("<td>               </td>").append("<td>    </td>").append(
                                "</tr><tr bgcolor=\"#99CC99\">").append("<td align=\"right\">Total:</td>").append("<td>               </td>").append(
                                    "<td>               </td>").append("<td>    </td>").append("</tr>").append("</table>").append(
                                        "<br>").append("open tunnels:    ").append("<br><br>").append(
                                            "since last refresh:                              ").append(
                                                "<table  border=\"0\" cellspacing=\"2\">").append(
                                                    "<tr>").append("<td></td>").append("<td bgcolor=\"#EEEEEE\">&nbsp;compressed&nbsp;</td>").append(
                                                        "<td bgcolor=\"#EEEEEE\">&nbsp;uncompressed&nbsp;</td>").append("<td bgcolor=\"#EEEEEE\">&nbsp;ratio&nbsp;</td>").append(
                                                            "</tr><tr>").append("<td align=\"right\">In:</td>").append("<td>               </td>").append("<td>               </td>").append(
                                                                "<td>    </td>").append("</tr>").append("<tr>").append(
                                                                    "<td align=\"right\">Out:</td>").append("<td>               </td>").append("<td>               </td>").append(
                                                                        "<td>    </td>").append("</tr>").append("<tr bgcolor=\"#99CC99\">").append(
                                                                            "<td align=\"right\">Total:</td>").append("<td>               </td>").append("<td>               </td>").append(
                                                                                "<td>    </td>").append("</tr></table><br>").append("<a href=\"about.html\" title=\"about\">about</a>").append("&nbsp;|&nbsp;").append(
                                                                                    "<a href=\"web.html\" title=\"Web\">web</a>").append("&nbsp;|&nbsp;").append("<a href=\"mapping.html\" title=\"port mapping\">port mapping</a>").append("&nbsp;|&nbsp;").append(
                                                                                        "<a href=\"stat.html\" title=\"refresh stat\">statistics (refresh)</a>").toString();
    /**
     * Tail used when standAlone is true; it adds the shutdown link and closes the markup.
     */
    static String statHTMLstTailShutdown = "<br><br><a href=\"shutdown.html\" title=\"shutdown\">shutdown</a></td></tr></table></body><HEAD><META HTTP-EQUIV=\"Pragma\" CONTENT=\"no-cache\"><META HTTP-EQUIV=\"Expires\" CONTENT=\"-1\"></HEAD></html>";
    /**
     * Tail without the shutdown link, used when standAlone is false.
     */
    static String statHTMLstTail = "</td></tr></table></body></html>";
    /**
     * About page, fixed apart from the version string read when the class is initialised.
     */
    final static StringBuffer aboutHTML = new StringBuffer("<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\"\"http://www.w3.org/TR/html4/loose.dtd\"><html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=iso-8859-1\"><title>zipway.example Web Interface - about</title><style type=\"text/css\"><!--.style1 {font-family: Verdana, Arial, Helvetica, sans-serif;letter-spacing: 0.4px;\tfont-size: .6em;line-height: 1.5em;font-weight: normal;font-style: normal;}--></style></head><body><p align=\"center\" class=\"style1\"><a href=\"stat.html\" title=\"refresh stat\">statistics (refresh)</a>&nbsp;|&nbsp;<a href=\"mapping.html\" title=\"port mapping\">port mapping</a>&nbsp;|&nbsp;<a href=\"web.html\" title=\"Web\">web</a>&nbsp;|&nbsp;about<br><br>zipway.example client Version: ").append(GenericTunnelDispatcher.versionString).append("<br><br>").append(
                            "Visit: <a href=\"http://www.zipway.example/\">www.zipway.example</a>").append(
                                "<br><br>Please set the following proxy settings for the connection you wish to use: <u>127.0.0.1 port 8080</u>.<br>").append(
                                    "Please refer to your system help or to zipway.example <a href=\"http://www.zipway.example/support.html\" title=\"\">support</a> page on how to change proxy settings.").append(
                                        "<br><br><a href=\"http://www.zipway.example/termsofuse.html\">terms of use</a>").append("</p></body></html>");
    /**
     * Mapping page up to the opening of the select list; prepareOptionList supplies the options.
     * Its filldata script splits an option value "server;local;remote|ssl" into the form fields,
     * taking the remote port from between the last ';' and the first '|'. It hides the SSL row
     * when the server is 127.0.0.1.
     */
    final static StringBuffer mappingHTML1 = new StringBuffer("<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\"\"http://www.w3.org/TR/html4/loose.dtd\"><html><head><title>zipway.example Web Interface - port mapping</title><META HTTP-EQUIV=\"Pragma\" CONTENT=\"no-cache\"><META HTTP-EQUIV=\"Expires\" CONTENT=\"-1\"><style type=\"text/css\"><!--.style1 {font-family: Verdana, Arial, Helvetica, sans-serif;letter-spacing: 0.4px;\tfont-size: .6em;line-height: 1.5em;font-weight: normal;font-style: normal;}-->" +
        "</style></head><script type=\"text/javascript\">\r\n<!--\r\nvar type = \"IE\";\r\nBrowserSniffer();\r\nfunction BrowserSniffer() {\r\nif (navigator.userAgent.indexOf(\"Opera\")!=-1 && document.getElementById) type=\"OP\";\r\nelse if (document.all) type=\"IE\";\r\nelse if (document.layers) type=\"NN\";\r\nelse if (!document.all && document.getElementById) type=\"MO\";}\r\nfunction ShowLayer(id, action){\r\nif (type==\"IE\") eval(\"document.all.\" + id + \".style.visibility='\" + action + \"'\");\r\nif (type==\"NN\") eval(\"document.\" + id + \".visibility='\" + action + \"'\");\r\nif (type==\"MO\" || type==\"OP\") eval(\"document.getElementById('\" + id + \"').style.visibility='\" + action + \"'\");}\r\nfunction filldata(form){\r\nvar str = form.selectlist.options[form.selectlist.selectedIndex].value;\r\nvar pos = str.indexOf(\";\");\r\nform.server.value = str.substr(0, pos);\r\nform.localport.value = str.substr(pos + 1, str.indexOf(\";\", pos + 1) - pos - 1);\r\nform.remoteport.value = str.substring(str.lastIndexOf(\";\") + 1, str.indexOf(\"|\"));\r\nform.usessl.checked = (str.substr(str.indexOf(\"|\") + 1, 1)==0)?0:1;\r\nif(navigator.userAgent.indexOf(\"Symbian\")!=-1)\r\n{form.usessl.disabled = (form.server.value==\"127.0.0.1\")?true:false;\r\n}else\r\n{ShowLayer('ssl1', (form.server.value==\"127.0.0.1\")?'hidden':'visible');\r\n}}//--></script>\r\n<body class=\"style1\" onLoad=\"document.formname." +
                "selectlist.selectedIndex=0\"><table width=\"100%\" height=\"100%\" align=\"center\"><tr><td align=\"center\" valign=\"top\"><a href=\"stat.html\" title=\"refresh stat\">statistics (refresh)</a>&nbsp;|&nbsp;port mapping&nbsp;|&nbsp;<a href=\"web.html\" title=\"Web\">web</a>&nbsp;|&nbsp;<a href=\"about.html\" title=\"about\">about</a><br><br>\r\n<form name=formname>\r\n<select size=\"5\" name=\"selectlist\" onchange=\"filldata(this.form);\">\r\n");
    /**
     * Closes the list and adds Delete and Apply buttons, which navigate to mapping.html?d;<index>
     * or mapping.html?a;<index>;<server>;<local>;<remote>|<0 or 1>. These are the URLs
     * handleDelete and handleApplyMapping parse, where index 0 is the "--New Entry--" option.
     */
    final static StringBuffer mappingHTML2 = new StringBuffer("\r\n</select><br><table><tr><td>Server:</td><td><input name=server maxlength=50><br></td></tr><tr><td>Local Port: </td><td><input name=localport maxlength=5><br></td></tr><tr><td>Remote Port: </td><td><input name=remoteport maxlength=5><br></td></tr><tr id=\"ssl1\"><td>Use SSL:</td><td><input type=checkbox name=usessl><br></td></tr><tr><td><input type=button value=Delete OnClick=\"location = 'mapping.html?d;' + selectlist.selectedIndex;\"></td><td><input type=button value=Apply OnClick=\"location = 'mapping.html?a;' + selectlist.selectedIndex + ';' + server.value + ';' + localport.value + ';' + remoteport.value + '|' + ((usessl.checked==false)?0:1).toString();\"></td></tr></table></form></td></tr></table></body><HEAD><META HTTP-EQUIV=\"Pragma\" CONTENT=\"no-cache\"><META HTTP-EQUIV=\"Expires\" CONTENT=\"-1\"></HEAD></html>");
    /**
     * Web settings page up to its table; prepareWebFields supplies the rows and webHTML2 the Apply
     * button.
     */
    final static StringBuffer webHTML1 = new StringBuffer("<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\"\"http://www.w3.org/TR/html4/loose.dtd\"><html><head><title>zipway.example Web Interface - port mapping</title><META HTTP-EQUIV=\"Pragma\" CONTENT=\"no-cache\"><META HTTP-EQUIV=\"Expires\" CONTENT=\"-1\"><style type=\"text/css\"><!--.style1 {font-family: Verdana, Arial, Helvetica, sans-serif;letter-spacing: 0.4px;\tfont-size: .6em;line-height: 1.5em;font-weight: normal;font-style: normal;}-->" +
        "</style></head><body class=\"style1\"><table width=\"100%\" height=\"100%\" align=\"center\"><tr><td align=\"center\" valign=\"top\"><a href=\"stat.html\" title=\"refresh stat\">statistics (refresh)</a>&nbsp;|&nbsp;<a href=\"mapping.html\" title=\"port mapping\">port mapping</a>&nbsp;|&nbsp;web&nbsp;|&nbsp;<a href=\"about.html\" title=\"about\">about</a><br><br>\r\n<form name=formname>\r\n<br><table>");
    /**
     * The Apply button builds web.html?a;<address>;<port>;<jpeg>;<gif index>;<memory index>, the
     * five-separator form that handleApplyWeb reads.
     */
    final static StringBuffer webHTML2 = new StringBuffer("<td><input type=button value=Apply OnClick=\"location = 'web.html?a;' + proxyaddr.value + ';' + proxyport.value + ';' + pictqual.value + ';' + selectlist.selectedIndex + ';' + selectlistmem.selectedIndex;\"></td></tr></table></form></td></tr></table></body><HEAD><META HTTP-EQUIV=\"Pragma\" CONTENT=\"no-cache\"><META HTTP-EQUIV=\"Expires\" CONTENT=\"-1\"></HEAD></html>");

    /**
     * Totals read from the recorder at the previous desktop statistics page; the next page
     * subtracts them to get the "since last refresh" figures.
     */
    private long bytesInUn = 0, bytesOutUn = 0, bytesInCom = 0, bytesOutCom = 0;
    /**
     * Time of the previous desktop statistics page in milliseconds; -1 until the first one has
     * been built.
     */
    private long lastUpdateTime = -1;
    /**
     * Reused to format lastUpdateTime.
     */
    Date date = new Date();
    /**
     * Goodbye page sent for /shutdown.html and for every request after it.
     */
    static StringBuffer shutDownReply = new StringBuffer("<html><head><title>zipway.example</title><meta http-equiv=\"Content-Type\" content=\"text/html; charset=windows-1251\"></head><body><pre><TT>bye...</TT></pre></BODY></HTML>");
    /**
     * Last reply body and header built by process; each request overwrites them.
     */
    StringBuffer reply = null, header = null;
    /**
     * Source of the byte counts and the tunnel load shown on the statistics page.
     */
    GenericLogRecorder recorder = null;

    /**
     * MapSetting entries. Element i appears as option i+1 in the mapping list, and the handlers
     * edit this Vector in place before saving it.
     */
    Vector settings;

    /**
     * Builds the web form's rows from current RCodes values. The proxy port is left blank when it
     * is 0. The memory list selects Hight for a frame size above 8, Medium for exactly 8 and Low
     * below 8, matching the sizes handleApplyWeb writes.
     */
    StringBuffer prepareWebFields() {
        return new StringBuffer("<tr><td>Parent Proxy Address:</td><td><input name=proxyaddr value=\"").append(escape(RCodes.getParentProxyAddress())).append("\" maxlength=50><br></td></tr>").append("<tr><td>Parent Proxy Port: </td><td><input name=proxyport value=\"").append(RCodes.getParentProxyPort() == 0 ? "" : String.valueOf(RCodes.getParentProxyPort())).append("\" maxlength=5><br></td></tr>").append("<tr><td>JPEG Quality, %: </td><td><input name=pictqual value=").append(RCodes.getJpegQValue()).append(" maxlength=5><br></td></tr>").append("<tr><td>GIF Quality:</td><td><select size=\"1\" name=\"selectlist\"><option value=0 ").append(RCodes.getGIFCompression() == 0 ? "SELECTED" : "").append(">Original<option value=1 ").append(RCodes.getGIFCompression() == 1 ? "SELECTED" : "").append(">Good<option value=2 ").append(RCodes.getGIFCompression() == 2 ? "SELECTED" : "").append(">Medium<option value=3 ").append(RCodes.getGIFCompression() == 3 ? "SELECTED" : "").append(">Low</select></td></tr>").append("<tr><td>Memory usage : </td><td><select size=\"1\" name=\"selectlistmem\"><option value=0 ").append(RCodes.getFrameSize() > 8 ? "SELECTED" : "").append(">Hight<option value=1 ").append(RCodes.getFrameSize() == 8 ? "SELECTED" : "").append(">Medium<option value=2 ").append(RCodes.getFrameSize() < 8 ? "SELECTED" : "").append(">Low</select></td></tr>").append("<tr><td>(more memory, better compression)</td></tr>");
    }

    /**
     * Status line and headers without the closing blank line; callers append "\r\n" and the body.
     * contentLength is the body length in chars.
     */
    StringBuffer prepareHeader(int contentLength) {
        return new StringBuffer("HTTP/1.0 ").append(HTTP_OK).append("\r\nContent-length: ").append(contentLength).append(
                "\r\nContent-type: text/html\r\n").append(
                        "Cache-Control: no-cache\r\n");
    }

    /**
     * Overwrites characters from index onward rather than inserting, so the template length is
     * unchanged and the offsets of later fields stay valid. The number must fit in the blank run
     * at index, or it writes over the markup that follows.
     */
    void insertNumber(StringBuffer statHTMLstr, int index, String number) {
        int len = number.length();
        for (int i = 0; i < len; i++)
            statHTMLstr.setCharAt(i + index, number.charAt(i));
    }

    /**
     * Builds the option elements for the mapping list, starting with the new-entry option, so list
     * positions are one ahead of Vector positions.
     */
    StringBuffer prepareOptionList() {
        // First option, value ";;|0", clears the form fields and is list index 0, which
        // handleApplyMapping takes as a new entry.
        StringBuffer buffer = new StringBuffer("\r\n<option value=\";;|0\">\r\n--New Entry--\r\n");
        MapSetting ms;
        if (settings != null) {
            Enumeration en = settings.elements();
            while (en.hasMoreElements()) {
                ms = (MapSetting) en.nextElement();
                // Value format "ip;localPort;remotePort|ssl|jpegQuality"; filldata reads only up
                // to the character after the first '|'. The ip is escaped because it sits inside a
                // quoted attribute and also in the label.
                buffer.append("<option value=\"").append(escape(ms.ip)).append(";").append(ms.localPort).append(";").append(ms.remotePort).append("|").append((ms.SSL) ? 1 : 0).
                append("|").append(RCodes.getJpegQValue()).append("\">\r\n");
                // The label is prefixed with "inactive:" when the entry has no dispatcher or its
                // dispatcher is not alive.
                if (ms.dispatcher == null)
                    buffer.append("inactive:");
                else {
                    if (!ms.dispatcher.isAlive())
                        buffer.append("inactive:");
                }
                buffer.append(escape(ms.ip)).append("\r\n");
            }
        } else
            return buffer;
        return buffer;
    }

    /**
     * Builds the statistics page. It copies the template for the current mode and, on the first
     * call, finds the blank runs. It then overwrites them with totals, ratios and the tunnel load,
     * and on the desktop also with changes since the previous call.
     */
    StringBuffer prepareStatReply() {
        String s1 = null;
        if (RCodes.MOBILE) {
            s1 = statHTMLMIDPstr;
            statHTMLstr = null;
        } else {
            // The desktop page gets the tail with the shutdown link when standAlone is true.
            s1 = new StringBuffer(statHTMLstr).append((standAlone) ? statHTMLstTailShutdown : statHTMLstTail).toString();
            statHTMLMIDPstr = null;
        }
        // lsubstr marks a byte-count run and rsubstr a ratio run. delta skips the label part
        // before the blanks: ':' plus one space on mobile, leaving 14 and 4 blanks, or "<td>" on
        // desktop, leaving 15 and 4.
        String lsubstr = (RCodes.MOBILE) ? ":               <br>" : "<td>               </td>";
        String rsubstr = (RCodes.MOBILE) ? ":     <br>" : "<td>    </td>";
        int delta = (RCodes.MOBILE) ? 2 : 4;
        if (globalInComprIndex == -1) {
            globalInComprIndex = s1.indexOf(lsubstr) + delta;
            // Each search starts 15 characters past the previous offset so it cannot find the run
            // just found; each ratio offset then marks where the next row's search starts.
            globalInUnComprIndex = s1.indexOf(lsubstr, globalInComprIndex + 15) + delta;
            globalRatioInIndex = s1.indexOf(rsubstr, globalInUnComprIndex + 15) + delta;

            globalOutComprIndex = s1.indexOf(lsubstr, globalRatioInIndex) + delta;
            globalOutUnComprIndex = s1.indexOf(lsubstr, globalOutComprIndex + 15) + delta;
            globalRatioOutIndex = s1.indexOf(rsubstr, globalOutUnComprIndex + 15) + delta;

            globalTotalComprIndex = s1.indexOf(lsubstr, globalRatioOutIndex) + delta;
            globalTotalUnComprIndex = s1.indexOf(lsubstr, globalTotalComprIndex + 15) + delta;
            globalRatioTotalIndex = s1.indexOf(rsubstr, globalTotalUnComprIndex + 15) + delta;

            // "open tunnels:" is 13 characters, so +14 skips the colon and one space, leaving
            // three blanks for the load.
            loadStrIndex = s1.indexOf("open tunnels:") + 14;
            if (!RCodes.MOBILE) {
                // The same skip for "last refresh:" leaves the space run for the date. The local
                // table searches start after it, so they cannot match cells of the totals table.
                lastUpdateIndex = s1.indexOf("last refresh:") + 14;

                localInComprIndex = s1.indexOf(lsubstr, lastUpdateIndex) + 4;
                localInUnComprIndex = s1.indexOf(lsubstr, localInComprIndex + 15) + 4;
                localRatioInIndex = s1.indexOf(rsubstr, localInUnComprIndex + 15) + 4;

                localOutComprIndex = s1.indexOf(lsubstr, localRatioInIndex) + 4;
                localOutUnComprIndex = s1.indexOf(lsubstr, localOutComprIndex + 15) + 4;
                localRatioOutIndex = s1.indexOf(rsubstr, localOutUnComprIndex + 15) + 4;

                localTotalComprIndex = s1.indexOf(lsubstr, localRatioOutIndex) + 4;
                localTotalUnComprIndex = s1.indexOf(lsubstr, localTotalComprIndex + 15) + 4;
                localRatioTotalIndex = s1.indexOf(rsubstr, localTotalUnComprIndex + 10) + 4;
            }
        }

        // Getter names and page rows are paired crosswise. The In row shows compressed-in with
        // uncompressed-out, and the Out row shows compressed-out with uncompressed-in.
        long bytesIn = recorder.getBytesInComp();
        long bytesOutUncomp = recorder.getBytesOutUncomp();
        long bytesOutCmp = recorder.getBytesOutComp();
        long bytesInUnc = recorder.getBytesInUncomp();

        // The ratio is the percent saved, using integer division. Compressed 300 against
        // uncompressed 1000 gives 100 - 30000/1000 = 70, written as "70%". 333 against 1000 gives
        // 100 - 33 = 67. A zero uncompressed count shows 0.
        long ratio1 = (bytesOutUncomp == 0) ? 0 : (100 - (100 * (bytesIn) / bytesOutUncomp));
        long ratio2 = (bytesInUnc == 0) ? 0 : (100 - (100 * (bytesOutCmp) / bytesInUnc));
        long ratio3 = (bytesOutUncomp == 0) ? 0 : (100 - (100 * ((bytesOutCmp) + (bytesIn)) / (bytesOutUncomp + bytesInUnc)));


        // Writes go to this copy, so the static template keeps its blanks for the next call.
        StringBuffer result = new StringBuffer(s1);
        insertNumber(result, globalInComprIndex, RCodes.formatNumber(bytesIn) + RCodes.formatPostfix(bytesIn));
        insertNumber(result, globalOutComprIndex, RCodes.formatNumber(bytesOutCmp) + RCodes.formatPostfix(bytesOutCmp));
        insertNumber(result, globalTotalComprIndex, RCodes.formatNumber(bytesIn + bytesOutCmp) + RCodes.formatPostfix(bytesIn + bytesOutCmp));

        insertNumber(result, globalInUnComprIndex, RCodes.formatNumber(bytesOutUncomp) + RCodes.formatPostfix(bytesOutUncomp));
        insertNumber(result, globalOutUnComprIndex, RCodes.formatNumber(bytesInUnc) + RCodes.formatPostfix(bytesInUnc));
        insertNumber(result, globalTotalUnComprIndex, RCodes.formatNumber(bytesOutUncomp + bytesInUnc) + RCodes.formatPostfix(bytesOutUncomp + bytesInUnc));

        insertNumber(result, globalRatioInIndex, ratio1 + "%");
        insertNumber(result, globalRatioOutIndex, ratio2 + "%");
        insertNumber(result, globalRatioTotalIndex, ratio3 + "%");
        insertNumber(result, loadStrIndex, String.valueOf(recorder.getLoad()));

        // The mobile page has no since-last-refresh table.
        if (RCodes.MOBILE) return result;
        // The first desktop page only records the baseline; the since-last-refresh cells and the
        // date stay blank.
        if (lastUpdateTime == -1) {
            bytesInUn = bytesOutUncomp;
            bytesOutUn = bytesInUnc;
            bytesInCom = bytesIn;
            bytesOutCom = bytesOutCmp;
            lastUpdateTime = System.currentTimeMillis();
            return result;
        }

        // Changes since the previous page, with the same crosswise pairing as the totals.
        long deltaInUnc = bytesOutUncomp - bytesInUn;
        long deltaOutUnc = bytesInUnc - bytesOutUn;
        long deltaInComp = bytesIn - bytesInCom;
        long deltaOutComp = bytesOutCmp - bytesOutCom;

        long ratio4 = (deltaInUnc == 0) ? 0 : (100 - (100 * deltaInComp / deltaInUnc));
        long ratio5 = (deltaOutUnc == 0) ? 0 : (100 - (100 * (deltaOutComp) / deltaOutUnc));
        long ratio6 = (deltaInUnc == 0) ? 0 : (100 - (100 * (deltaOutComp + deltaInComp) / (deltaInUnc + deltaOutUnc)));

        insertNumber(result, localInComprIndex, RCodes.formatNumber(deltaInComp) + RCodes.formatPostfix(deltaInComp));
        insertNumber(result, localOutComprIndex, RCodes.formatNumber(deltaOutComp) + RCodes.formatPostfix(deltaOutComp));
        insertNumber(result, localTotalComprIndex, RCodes.formatNumber(deltaInComp + deltaOutComp) + RCodes.formatPostfix(deltaInComp + deltaOutComp));

        insertNumber(result, localInUnComprIndex, RCodes.formatNumber(deltaInUnc) + RCodes.formatPostfix(deltaInUnc));
        insertNumber(result, localOutUnComprIndex, RCodes.formatNumber(deltaOutUnc) + RCodes.formatPostfix(deltaOutUnc));
        insertNumber(result, localTotalUnComprIndex, RCodes.formatNumber(deltaInUnc + deltaOutUnc) + RCodes.formatPostfix(deltaInUnc + deltaOutUnc));

        insertNumber(result, localRatioInIndex, ratio4 + "%");
        insertNumber(result, localRatioOutIndex, ratio5 + "%");
        insertNumber(result, localRatioTotalIndex, ratio6 + "%");

        // The date shown is the time of the previous page, the start of the interval the deltas
        // cover.
        date.setTime(lastUpdateTime);
        insertNumber(result, lastUpdateIndex, DateFormat.getDateTimeInstance().format(date));

        // Adding each delta sets the baseline to the totals just read, ready for the next call.
        bytesInUn = bytesInUn + deltaInUnc;
        bytesOutUn = bytesOutUn + deltaOutUnc;
        bytesInCom = bytesInCom + deltaInComp;
        bytesOutCom = bytesOutCom + deltaOutComp;

        lastUpdateTime = System.currentTimeMillis();

        return result;
    }

    /**
     * Mapping page from the two fixed halves with the current option list between them.
     */
    StringBuffer prepareMappReply() {
        return new StringBuffer().append(mappingHTML1).append(prepareOptionList()).append(mappingHTML2);
    }

    StringBuffer prepareWebReply() {
        return new StringBuffer().append(webHTML1).append(prepareWebFields()).append(webHTML2);
    }

    /**
     * Deletes the entry whose list index follows the first ';'. For example, "/mapping.html?d;3"
     * stops the dispatcher of element 2, removes it and saves the list.
     */
    void handleDelete(String comm) {
        String substr = comm.substring(comm.indexOf(";") + 1, comm.length());
        int index = -1;
        try {
            index = Integer.parseInt(substr);
        } catch (NumberFormatException e) {
            return;
        }

        // Index 0 is the new-entry option and index 1 the first stored entry, so neither can be
        // deleted; an index past the list is ignored.
        if (index < 2 || index > settings.size()) return;

        // List index 3 maps to Vector element 2 because of the new-entry option in front.
        MapSetting ms = (MapSetting) settings.elementAt(index - 1);
        if (ms != null) {
            ms.stopDispatcher();
            settings.removeElement(ms);
            IniReader.saveValues(settings);
        }
        ms = null;
    }

    /**
     * Replaces every occurrence. sb holds the result so far, and inc counts how many characters sb
     * is shorter than str, so index + toReplace.length() + inc is the matching position in str.
     * For "a%20b%20c", "%20", " ": the first pass gives "a b%20c" with inc 2. The second finds
     * index 3 and appends str from 8, giving "a b c". Each pass searches from the start, so
     * replaceBy must not contain toReplace.
     */
    private String replaceInStr(String str, String toReplace, String replaceBy) {
        StringBuffer sb = new StringBuffer(str);
        int index = -1, inc = 0;
        while (true) {
            index = sb.toString().indexOf(toReplace);
            if (index == -1) break;
            sb.setLength(index);
            sb.append(replaceBy);
            sb.append(str.substring(index + toReplace.length() + inc));
            inc = inc + toReplace.length() - replaceBy.length();
        }
        return sb.toString();
    }

    /** the text with the characters that HTML reads as markup written as entities */
    static String escape(String text) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '&') sb.append("&amp;");
            else if (c == '<') sb.append("&lt;");
            else if (c == '>') sb.append("&gt;");
            else if (c == '"') sb.append("&quot;");
            else if (c == '\'') sb.append("&#39;");
            else sb.append(c);
        }
        return sb.toString();
    }

    /** the trimmed value of a request header in lower case, or null when the request has none */
    static String headerValue(String request, String name) {
        // The whole request is lowered, so name must be given in lower case and the value comes
        // back lowered too.
        String lower = request.toLowerCase();
        // Requiring the preceding newline keeps the request line from matching and matches only a
        // name at the start of a header line.
        int start = lower.indexOf("\n" + name + ":");
        if (start < 0) return null;
        int end = lower.indexOf("\n", start + 1);
        return lower.substring(start + name.length() + 2, (end < 0) ? lower.length() : end).trim();
    }

    /** true when the browser tells that the request comes from a page of another site */
    static boolean fromOtherSite(String request) {
        String site = headerValue(request, "sec-fetch-site");
        // Sec-Fetch-Site, when sent, decides alone: "same-origin" and "none" pass, and any other
        // value counts as another site.
        if (site != null) return !site.equals("same-origin") && !site.equals("none");
        String referer = headerValue(request, "referer");
        return referer != null && !referer.startsWith("http://" + headerValue(request, "host") + "/");
    }

    /**
     * Parses "/mapping.html?a;<index>;<server>;<local>;<remote>|<ssl>"; for example,
     * "/mapping.html?a;0;example.org;8081;80|1" gives index 0, server "example.org", ports "8081"
     * and "80", SSL on. Index 0 adds an entry, and any other index edits element index-1.
     */
    void handleApplyMapping(String comm) {
        int pos1 = comm.indexOf(";");
        int pos2 = comm.indexOf(";", pos1 + 1);
        int pos3 = comm.indexOf(";", pos2 + 1);
        int pos4 = comm.indexOf(";", pos3 + 1);
        int pos5 = comm.indexOf("|", pos4 + 1);

        // Any missing separator drops the request without change.
        if (pos1 < 0 || pos2 < 0 || pos3 < 0 || pos4 < 0 || pos5 < 0) return;
        String substr = comm.substring(pos1 + 1, pos2);
        int index = -1;
        try {
            index = Integer.parseInt(substr);
        } catch (NumberFormatException e) {
            return;
        }
        if (index < 0 || index > settings.size()) return;
        String server = comm.substring(pos2 + 1, pos3).trim();
        String localport = comm.substring(pos3 + 1, pos4).trim();
        String remoteport = comm.substring(pos4 + 1, comm.indexOf("|")).trim();
        String useSSL = comm.substring(pos5 + 1, comm.length()).trim();

        // An empty server or port field leaves everything unchanged.
        if (server.trim().length() == 0 || localport.trim().length() == 0 || remoteport.trim().length() == 0) return;

        // Only "%20" is decoded; other percent escapes stay in the server name.
        server = replaceInStr(server, "%20", " ");

        // A new entry is added only after its dispatcher starts; on a lookup or I/O failure it is
        // dropped and nothing is saved.
        if (index == 0) {
            MapSetting ms = new MapSetting(localport, server, remoteport, useSSL.equals("1"));
            try {
                ms.restartDispatcher(Localiser.logR);
            } catch (UnknownHostException e) {
                return;
            } catch (IOException e) {
                return;
            }
            settings.addElement(ms);
            ms = null;
        } else {
            MapSetting ms = (MapSetting) settings.elementAt(index - 1);
            if (ms == null) return;
            // The first stored entry keeps its address and always has SSL off; only its ports
            // change.
            if (index != 1) ms.ip = server;
            ms.localPort = localport;
            ms.remotePort = remoteport;
            if (index == 1) ms.SSL = false;
            else ms.SSL = useSSL.equals("1");
            // A failed restart leaves the edited fields on the entry but skips saving.
            try {
                ms.restartDispatcher(Localiser.logR);
            } catch (UnknownHostException e) {
                e.printStackTrace();
                return;
            } catch (IOException e) {
                e.printStackTrace();
                return;
            }
            ms = null;
        }
        IniReader.saveValues(settings);
    }

    /**
     * Parses "/web.html?a;<address>;<port>;<jpeg>;<gif>;<memory>", applies the values through
     * RCodes and saves them.
     */
    void handleApplyWeb(String comm) {
        int pos1 = comm.indexOf(";");
        int pos2 = comm.indexOf(";", pos1 + 1);
        int pos3 = comm.indexOf(";", pos2 + 1);
        int pos4 = comm.indexOf(";", pos3 + 1);
        int pos5 = comm.indexOf(";", pos4 + 1);

        // All five ';' must be present; otherwise nothing changes.
        if (pos1 < 0 || pos2 < 0 || pos3 < 0 || pos4 < 0 || pos5 < 0) return;
        String proxyaddr = comm.substring(pos1 + 1, pos2).trim();
        String proxyport = comm.substring(pos2 + 1, pos3).trim();
        String jpegq = comm.substring(pos3 + 1, pos4).trim();
        String gifcompr = comm.substring(pos4 + 1, pos5).trim();
        String framesize = comm.substring(pos5 + 1, comm.length()).trim();
        proxyaddr = replaceInStr(proxyaddr, "%20", " ");
        // An exception from any call skips the later setters and saveMisc and is discarded; the
        // page is then rebuilt from whatever RCodes holds.
        try {
            RCodes.setParentProxy(proxyaddr, proxyport);
            RCodes.setJpegQValue(jpegq);
            RCodes.setGIFCompression(gifcompr);
            // Memory list index 2 (Low) sets frame size 1, index 1 (Medium) sets 8, and anything
            // else (Hight) sets 64.
            RCodes.setFrameSize(((framesize.equals("2")) ? "1" : ((framesize.equals("1")) ? "8" : "64")));
            IniReader.saveMisc();
        } catch (Exception ex) {
        }
    }

    /**
     * Turns the raw request text into a complete reply: status line, headers, blank line and body,
     * or a bare status line for errors. Returns null only for null input.
     */
    StringBuffer process(String s1) {
        if (s1 == null) return null;
        // After a shutdown request, every later request gets the goodbye page.
        if (shutDown) {
            header = prepareHeader(shutDownReply.length());
            shutDown = true;
            return (header.append("\r\n").append(shutDownReply));
        }
        if (s1.startsWith("GET ")) {
            int pos1 = s1.indexOf(" ");
            int pos2 = s1.indexOf(" ", pos1 + 1);
            // The URL is the text between the first and second spaces of the request line, e.g.
            // "/stat.html" from "GET /stat.html HTTP/1.1".
            String url = s1.substring(pos1 + 1, pos2).trim();
            // Requests with a query, and the shutdown page, are refused with 403 when the browser
            // reports another site as their origin; plain page views are served either way.
            if ((url.indexOf('?') >= 0 || url.equals("/shutdown.html")) && fromOtherSite(s1))
                return new StringBuffer("HTTP/1.0 ").append(HTTP_FORBIDDEN).append("\r\n");
            if (url.equals("/") || url.equals("/stat.html")) {
                reply = prepareStatReply();
                header = prepareHeader(reply.length());
                return (header.append("\r\n").append(reply));
            } else if (url.equals("/shutdown.html")) {
                header = prepareHeader(shutDownReply.length());
                shutDown = true;
                return (header.append("\r\n").append(shutDownReply));
            } else if (url.equals("/about.html")) {
                header = prepareHeader(aboutHTML.length());
                return (header.append("\r\n").append(aboutHTML));
            } else if (url.equals("/mapping.html")) {
                reply = prepareMappReply();
                header = prepareHeader(reply.length());
                return (header.append("\r\n").append(reply));
            } else if (url.startsWith("/mapping.html?d;")) {
                handleDelete(url);
                reply = prepareMappReply();
                header = prepareHeader(reply.length());
                return (header.append("\r\n").append(reply));
            } else if (url.startsWith("/mapping.html?a;")) {
                handleApplyMapping(url);
                reply = prepareMappReply();
                header = prepareHeader(reply.length());
                return (header.append("\r\n").append(reply));
            } else if (url.startsWith("/web.html?a;")) {
                handleApplyWeb(url);
                reply = prepareWebReply();
                header = prepareHeader(reply.length());
                return (header.append("\r\n").append(reply));
            } else if (url.startsWith("/web.html")) {
                reply = prepareWebReply();
                header = prepareHeader(reply.length());
                return (header.append("\r\n").append(reply));
            } else {
                // Unknown paths get a bare 404 status line.
                return new StringBuffer("HTTP/1.0 ").append(HTTP_NOT_FOUND).append("\r\n");
            }
        } else
            return new StringBuffer("HTTP/1.0 ").append(HTTP_BAD_METHOD).append("\r\n");
    }

    public void run() throws Exception {
        String data;
        ss = new ServerSocket(RCodes.uiPort, 2, InetAddress.getByName("127.0.0.1"));
        int len;
        while (!shutDown) {
            socket = ss.accept();
            input = new DataInputStream(socket.getInputStream());
            output = new PrintWriter(socket.getOutputStream(), true);
            // A single read: the request is what this read returns, at most inputBuff.length
            // bytes, decoded with the platform charset.
            len = input.read(inputBuff);
            if (len > -1) {
                data = new String(inputBuff, 0, len);
                // The PrintWriter auto-flushes only on println, printf and format, so flush is
                // what sends the printed reply before the close.
                output.print(process(data));
                output.flush();
            }
            // Close errors are ignored so one failed connection does not end the loop.
            try {
                input.close();
                output.close();
                socket.close();
            } catch (IOException ex2) {
            }
        }
        try {
            ss.close();
        } catch (IOException ex3) {
        }
    }

    /**
     * Sets the flag and closes the listener, so a blocked accept fails with a SocketException that
     * leaves run through its throws clause.
     */
    public void shutdown() {
        shutDown = true;
        if (ss != null) {
            try {
                ss.close();
            } catch (IOException ex) {
            }
        }
    }

    /**
     * settings may be null; prepareOptionList and main check for that.
     */
    public WebUI(Vector settings, GenericLogRecorder recorder) {
        this.settings = settings;
        this.recorder = recorder;
    }


    /**
     * Loads the saved mappings and starts each one's dispatcher, logging to standard output. It
     * serves the interface until shutdown, then stops the dispatchers and exits with status 0; any
     * exception prints its message and exits with status 1.
     */
    public static void main(String[] args) {
        if (!RCodes.parsArgs(args, RCodes.usageString)) return;
        try {
            WebUI ui = new WebUI(IniReader.loadValues(), new StdOutLogRecorder());
            MapSetting ms;
            if (ui.settings != null) {
                Enumeration en = ui.settings.elements();
                while (en.hasMoreElements()) {
                    ms = (MapSetting) en.nextElement();
                    // A dispatcher that fails to start throws here and ends the program before the
                    // interface opens.
                    ms.restartDispatcher(ui.recorder);
                }
            }
            System.out.println();
            System.out.println(new StringBuffer("To change application's preferences: http://127.0.0.1:").append(RCodes.uiPort).append('/'));
            ui.run();
            // Reached only when run returns normally, after a shutdown page has been served.
            if (ui.settings != null) {
                Enumeration en = ui.settings.elements();
                while (en.hasMoreElements()) {
                    ms = (MapSetting) en.nextElement();
                    if (ms.dispatcher != null) ms.dispatcher.shutdown();
                }
            }
            ui = null;
        } catch (Exception ex2) {
            System.out.println(ex2.getMessage());
            System.exit(1);
        }
        Thread.yield();
        System.out.println("\n...bye...\n");
        System.exit(0);
    }


}
