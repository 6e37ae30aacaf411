/*
 * Receives a multipart upload of a text file, checks its line count, saves it with a ',' appended
 * to each line, and passes the form values and file location to the back end. doPost decodes every
 * part as GBK, treats the part whose field name is "FILE" (in any case) as the file, and records
 * the outcome in UP_LOAD_MSG_CD. It then routes a "PLTIN0" message synchronously through
 * HiRouterOut and forwards to the page named by SEND_OUTPUT. The URL parsing in getService and
 * getServer and the size limit set in init work the same way as in the Excel variant.
 */
package com.brinofen.cpu.servlet;

import com.brinofen.common.HiETF2HashMapList;
import com.brinofen.dispatcher.HiRouterOut;
import com.brinofen.exception.HiException;
import com.brinofen.hilog4j.HiLog;
import com.brinofen.hilog4j.Logger;
import com.brinofen.message.HiETF;
import com.brinofen.message.HiETFFactory;
import com.brinofen.message.HiMessage;
import com.brinofen.message.HiMessageContext;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Scanner;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.sf.json.JSONArray;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;

/**
 * A simple servlet to handle the file upload.
 */
public class HiFileUploadServlet extends HttpServlet {

	private Logger log = HiLog.getLogger("WEB_FILUPLOAD.trc");
    /**
     * Set in init; maxFileSize is in megabytes and is multiplied out to bytes for the upload
     * limit.
     */
    private String tempPath;
    private int maxFileSize;

    public void destroy() {
       super.destroy();
    }

    /**
     * GET requests are handled exactly like POST.
     */
    protected void doGet(HttpServletRequest req, HttpServletResponse resp)
            throws ServletException, IOException {
        doPost(req, resp);
    }

    protected void doPost(HttpServletRequest request, HttpServletResponse response)
                          throws ServletException, IOException {
          // For ".../app/srv/TXN01.do", txnCod is "TXN01" and svrName is "srv".
          String txnCod =this.getService(request.getRequestURL().toString());
          String svrName =this.getServer(request.getRequestURL().toString());
          HttpSession session = request.getSession();
          // Expects a MER_INF map in the session; it is dereferenced without a check.
          HashMap hm = (HashMap)session.getAttribute("MER_INF");
          String MERC_ID = (String)hm.get("MERC_ID");
          Date date = new Date();  
          //获取日期，暂采用日为单位
          SimpleDateFormat dateFormat = new SimpleDateFormat("dd");
          // A two-digit day of the month, so upload folders 01–31 repeat each month.
          String day = dateFormat.format(date);
          //获取当前时间戳
          SimpleDateFormat modfiedTime = new SimpleDateFormat("yyyyMMddHHmmssSSS");
          // A millisecond stamp used as the prefix that keeps saved names distinct.
          String tm_smp = modfiedTime.format(date);
          String  fileVale ="";
        
          String rootPath = tempPath;
          //获取系统用户目录
          String userHome = System.getProperty("user.home");
          // The saved files go under the user's home directory.
          rootPath = userHome;
          
          //开始上传处理
          boolean isMultipart = ServletFileUpload.isMultipartContent(request);
          if (isMultipart) {
            try{
              // Create a factory for disk-based file items
              DiskFileItemFactory  factory = new DiskFileItemFactory();
              //建立文件上传 处理对象
              factory.setSizeThreshold(4096);
              ServletFileUpload upload = new ServletFileUpload(factory);
              upload.setFileSizeMax(maxFileSize * 1024 * 1024); //设置单个文件的最大限制
              // Part headers, including file names, are decoded as GBK.
              upload.setHeaderEncoding("GBK");
              List items = upload.parseRequest(request);
              Iterator itr = items.iterator();
              JSONArray jsonArray = new JSONArray();
              HiETF fileEtf = HiETFFactory.createETF();
              // Starts as success; the line-count checks below may replace it with TAM70013 or
              // TAM70014.
              fileEtf.setChildValue("UP_LOAD_MSG_CD", "TAM00000");
              // 如果有文件上传过来
              String uploadPath = rootPath + File.separator+"data/cap"+File.separator+"upload"+File.separator+day;
              log.info("上传文件路径： "+uploadPath);
              while(itr.hasNext()){
                FileItem item = (FileItem) itr.next(); 
                //获取表单属性名字
                String requestForName = item.getFieldName();
                log.info("requestForName="+requestForName);
                //如果获取的不是文件类型
                if(!requestForName.equalsIgnoreCase("FILE")){
                	fileVale= item.getString("GBK");
                    fileEtf.setChildValue(requestForName,fileVale);
                }else{
                  fileVale = item.getString("GBK");
                  // The whole file is read into memory as GBK text and walked line by line.
                  Scanner scanner = new Scanner(fileVale).useDelimiter("\n");
                  boolean needSave = true;
                  StringBuffer sb = new StringBuffer();
                  int row =0;
                  int err=0;
                  while (scanner.hasNext()) {
                	  //判断行数是否合法
                	  ++row;
                	  // The first 5002 lines are kept, each with "," and "\n" added; any CRLF line
                	  // breaks therefore leave "\r," at the end of the line.
                	  if(row <= 5002){
                		  sb.append(scanner.nextLine()+","+"\n");
                	  }else{
                		  String nextInput = scanner.nextLine();
                		  // After 5002 lines, a non-blank line fails the upload with TAM70013; one
                		  // blank line is tolerated, but a second also fails it. For example, 5003
                		  // lines whose last one is blank are still saved.
                		  if(!StringUtils.isBlank(nextInput)){
                			  fileEtf.setChildValue("UP_LOAD_MSG_CD", "TAM70013");
                			  needSave = false;
                			  break;
                		  }else{
                			  err++;
                			  if(err>1){
                				  fileEtf.setChildValue("UP_LOAD_MSG_CD", "TAM70013");
                    			  needSave = false;
                    			  break;
                			  }
                		  }
                	  }
                  }
                  System.out.println("fileVale:"+sb.toString());
                  System.out.println("row:"+row);
                  // Fewer than three lines fails the upload with TAM70014; the two limit codes
                  // cannot both apply, because this check needs row below 3.
                  if(row<3){
                	  fileEtf.setChildValue("UP_LOAD_MSG_CD", "TAM70014");
        			  needSave = false;
                  }
                  scanner.close();
                  String fileName = item.getName();
                  // A file is written only if it passed both checks and the part has a client file
                  // name; otherwise the ETF gets the error code and no FIL_* entries.
                  if(needSave && fileName != null){
                    File pkg = new File(uploadPath);
                    if(!pkg.exists()){
                      pkg.mkdirs();
                    }
                    //对上传文件名字处理
                    File fullFile = new File(item.getName());
                    // Removes any Windows-style path the client sent, so "C:\dir\a.txt" becomes
                    // "a.txt"; the stored name is "<yyyyMMddHHmmssSSS>_a.txt".
                    String FileName = fullFile.getName().substring(fullFile.getName().lastIndexOf("\\")+1);
                    String tmpFileName = tm_smp+"_"+FileName;
                    String filePath = uploadPath+ File.separator+tmpFileName;
                    File savedFile = new File(filePath);
                    // Skips writing when a directory already exists at the target path.
                    if(!savedFile.isDirectory()) {
                    	fileEtf.setChildValue("FIL_PATH", uploadPath+ File.separator);
                        fileEtf.setChildValue("FIL_NAME", FileName);
                        fileEtf.setChildValue("FIL_NAME_ALL", tmpFileName);
                        // Writes the buffered lines with the platform default charset, not GBK;
                        // the writer is not closed if write throws.
                        FileWriter fw = new FileWriter(savedFile);
                        fw.write(sb.toString());
                        fw.close();
                	}else{
                      log.info("Not the file:" + filePath + "<BR />");
                    }   
                  }
                }
              } 
            // The message is built after all parts are processed and carries fileEtf, including
            // any error code, as its body.
            HiMessage msg = new HiMessage(svrName, "PLTIN0");
 	        msg.setHeadItem("_WEB_REQUEST", request);
 	        msg.setHeadItem("_WEB_RESPONSE", response);
 	        msg.setHeadItem("STC", txnCod);
 	        msg.setHeadItem("SCH", "rq");
 	        msg.setHeadItem("_WEB_SESSION", request.getSession());
 	        msg.setHeadItem("_WEB_APPLICATION", request.getSession().getServletContext());
 	        HiMessageContext ctx = new HiMessageContext();
 	        msg.setHeadItem("SCH", "rq");
 	        long curtime = System.currentTimeMillis();
 	        // STM carries the send time in epoch milliseconds.
 	        msg.setHeadItem("STM", new Long(curtime));
 	        msg.setBody(fileEtf);
 	        ctx.setCurrentMsg(msg);
 	        // The message is attached to a new context, and that context is made current before
 	        // the synchronous call.
 	        HiMessageContext.setCurrentContext(ctx);
 	        try {
 	            msg = HiRouterOut.syncProcess(msg);
 	        } catch (HiException e) {
 	            e.printStackTrace();
 	            log.info(e.getMessage());
 	        } 
 	        String output = msg.getHeadItem("SEND_OUTPUT");
 	        log(output);
 	        // The reply body is exposed to the forward target as a map under "ETF".
 	        request.setAttribute("ETF", new HiETF2HashMapList(msg.getETFBody())
 	                .map());
 	        request.getRequestDispatcher(output).forward(request,
 	                response);

              
            }catch (Exception e) {
              // Any failure in parsing, saving or forwarding is logged and rethrown as a
              // ServletException.
              log.info(e.getMessage());
              throw new ServletException(e);
            } 
          } else {
            // A non-multipart request is only logged; no page is forwarded.
            log.info("upload failed! no file selected<BR />");
          }
    }

    public void init()throws ServletException{
        tempPath = getServletConfig().getInitParameter("UploadFilePath");
        if((tempPath == null) || (tempPath.length() == 0)){
            tempPath = "upload/temp/";
        }
        if(!tempPath.endsWith("/")){
        	tempPath +="/";
        }
        // A missing or non-numeric MaxFileSize gives 0.
        maxFileSize = NumberUtils.toInt(getServletConfig().getInitParameter("MaxFileSize"));
        // tempPath is resolved against the web application root and created if it is absent.
        String path = getServletConfig().getServletContext().getRealPath(tempPath);
        File temp_Path = new File(path);
        if(!temp_Path.exists()){
            temp_Path.mkdirs();
        }
    }
    /**
     * ".../srv/TXN01.do" gives "TXN01"; it returns null when the URL has no '/'.
     */
    protected String getService(String url) {
        int idx2 = url.lastIndexOf(".");
        int idx1 = (idx2 != -1) ? url.lastIndexOf("/", idx2) : url
                .lastIndexOf("/");
        if (idx1 == -1)
            return null;
        if (idx2 == -1) {
            return url.substring(idx1 + 1);
        } else {
            return url.substring(idx1 + 1, idx2);
        }

    }
    /**
     * ".../app/srv/TXN01.do" gives "srv", the segment before the service name; it returns null
     * when either '/' is missing.
     */
    protected String getServer(String url) {
        int idx2 = url.lastIndexOf(".");
        int idx1 = (idx2 != -1) ? url.lastIndexOf("/", idx2) : url
                .lastIndexOf("/");
        if (idx1 == -1)
            return null;
        url = url.substring(0, idx1);
        int idx3 = url.lastIndexOf("/");
        if (idx3 == -1)
            return null;
        return url.substring(idx3 + 1);
    }
}
