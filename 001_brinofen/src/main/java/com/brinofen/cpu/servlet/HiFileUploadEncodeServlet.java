/*
 * Receives a multipart upload, converts the second sheet of each uploaded .xlsx workbook into a
 * pipe-delimited text file, and hands the request to the back end. doPost reads the service and
 * server names from the request URL, writes each file under a per-day folder in the user's home,
 * and collects the form fields and file location in an ETF body. It then routes a "PLTIN0" message
 * synchronously through HiRouterOut and forwards to the page named in the reply's SEND_OUTPUT
 * header. init must run first, because it sets the per-file size limit that doPost uses.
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

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * A simple servlet to handle the file upload.
 */
public class HiFileUploadEncodeServlet extends HttpServlet {

	private Logger log = HiLog.getLogger("WEB_FILUPLOAD.trc");
    /**
     * Both are set in init; maxFileSize is in megabytes and is converted to bytes at upload time.
     */
    private String tempPath;
    private int maxFileSize;

    public void destroy() {
       super.destroy();
    }

    /**
     * GET requests take exactly the same path as POST.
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
          // Expects the session to hold a MER_INF map; it is read without a null check.
          HashMap hm = (HashMap)session.getAttribute("MER_INF");
          String MERC_ID = (String)hm.get("MERC_ID");
          Date date = new Date();  
          //获取日期，暂采用日为单位
          SimpleDateFormat dateFormat = new SimpleDateFormat("dd");
          // Only the day of the month is used, so the same 01–31 folders are reused every month.
          String day = dateFormat.format(date);
          //获取当前时间戳
          SimpleDateFormat modfiedTime = new SimpleDateFormat("yyyyMMddHHmmssSSS");
          // This millisecond timestamp becomes the prefix of every saved file name in this
          // request.
          String tm_smp = modfiedTime.format(date);
        
          //获取系统用户目录
          String userHome = System.getProperty("user.home");

          String uploadPath = userHome+File.separator+"data/cap"+File.separator+"upload"+File.separator+day;
          log.info("上传文件路径： "+uploadPath);
          //如果文件存放目录不存在则创建
          if(!uploadPath.isEmpty()){
        	  // mkdirs creates any missing parents, and its false result when the folder already
        	  // exists is ignored.
        	  new File(uploadPath).mkdirs();
          }
          boolean isMultipart = ServletFileUpload.isMultipartContent(request);
          if (isMultipart) {
            try{
              // Create a factory for disk-based file items
              DiskFileItemFactory  factory = new DiskFileItemFactory();
              //建立文件上传 处理对象
              factory.setSizeThreshold(4096);
              ServletFileUpload upload = new ServletFileUpload(factory);
              upload.setFileSizeMax(maxFileSize * 1024 * 1024); //设置单个文件的最大限制
              // Part headers, including the client's file names, are decoded as GBK.
              upload.setHeaderEncoding("GBK");
              List<FileItem> items = upload.parseRequest(request);
              HiETF fileEtf = HiETFFactory.createETF();
              // Default result code for the back end; nothing in this servlet changes it.
              fileEtf.setChildValue("UP_LOAD_MSG_CD", "TAM00000");
              log.info("items size is :" + items.size());
              // 如果有文件上传过来
              for (FileItem item : items) {
                //普通表单字段
                if (item.isFormField()) {
                	log.info("TextName="+item.getFieldName());
                	log.info("TextValue="+item.getString());
                	fileEtf.setChildValue(item.getFieldName(), item.getString());
                }else{
                	String itemName = item.getName();
                	// Keeps only the text after the last '\' or '/', so "C:\docs\list.xlsx"
                	// becomes "list.xlsx".
                	String FileName = itemName.substring(Math.max(itemName.lastIndexOf("\\"), itemName.lastIndexOf("/"))+1);
                	// The replacement applies anywhere in the name, and "xlsx" must be replaced
                	// before "xls": "list.xlsx" becomes "list.i", whereas the reverse order would
                	// give "list.ix".
                	FileName = FileName.replaceAll("xlsx", "i");
                	FileName = FileName.replaceAll("xls", "i");
                    log.info("FileName="+FileName);
                    String tmpFileName = tm_smp+"_"+FileName;
                    String filepath = uploadPath+ File.separator+tmpFileName;
                    // The ETF receives the folder with a trailing separator, the cleaned name, and
                    // the timestamped name that was actually written.
                    fileEtf.setChildValue("FIL_PATH", uploadPath+ File.separator);
                    fileEtf.setChildValue("FIL_NAME", FileName);
                    fileEtf.setChildValue("FIL_NAME_ALL", tmpFileName);
                    // try-with-resources closes the writer even if workbook parsing fails, which
                    // may leave a partly written file.
                    try (BufferedWriter bw = new BufferedWriter(new FileWriter(filepath))) {
                    log.info("filepath="+filepath);
                    InputStream is = item.getInputStream();
                    // POI's XSSF reader accepts only OOXML (.xlsx) content; anything else throws
                    // and ends up in the outer catch.
                    XSSFWorkbook xwb = new XSSFWorkbook(is);
                    // Sheet indexes are zero-based, so this is the second sheet.
                    XSSFSheet sheet = xwb.getSheetAt(1);
                    for(int i=sheet.getFirstRowNum();i<=sheet.getLastRowNum();i++){
                    	XSSFRow row = sheet.getRow(i);
                    	// Skips rows that are absent or have no cells; getFirstCellNum returns -1
                    	// for an empty row.
                    	if(row == null || row.getFirstCellNum() < 0){
                    		continue;
                    	}
                    	String write = "";
                    	// A row whose first populated cell trims to blank is dropped entirely.
                    	String firstColCell = row.getCell(row.getFirstCellNum()).toString();
        				firstColCell = StringUtils.trim(firstColCell);
        				if(StringUtils.isBlank(firstColCell)){
        					continue;
        				}
        				// getLastCellNum is one past the last cell, so the loop covers every cell
        				// from the first populated column; ObjectUtils.toString turns missing
        				// cells into "".
        				for(int j=row.getFirstCellNum();j<row.getLastCellNum();j++){
        					 String cell = ObjectUtils.toString(row.getCell(j));
        					 // Columns 0 and 1 are passed through hiExpDEX.DESENCODE from the
        					 // third row (index 2) onward; earlier rows are written as they are.
        					 if((j==1 && i>=2)||(j==0 && i>=2)){
        						 cell = StringUtils.trim(cell);
        						 String str = hiExpDEX.DESENCODE(cell);
        						 write = write  + str+"|";
        					 }else{
        						 cell = StringUtils.trim(cell);
        						 write = write  + cell+"|";
        					 }
        				 	
        				}
        				// A row with cells A, B, C at index 2 is written as
        				// "DESENCODE(A)|DESENCODE(B)|C|,\r\n".
        				bw.write(write +",\r\n");
        				log.info(write);
                    }
                    }
                }
              }
            // The message is built only after every part has been processed, and fileEtf becomes
            // its body.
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
 	        // The reply body is exposed to the forward target as a map under the "ETF" attribute.
 	        request.setAttribute("ETF", new HiETF2HashMapList(msg.getETFBody())
 	                .map());
 	        request.getRequestDispatcher(output).forward(request,
 	                response);

              
            }catch (Exception e) {
              // Any parsing, file or forwarding failure is logged and rethrown as a
              // ServletException.
              log.info(e.getMessage());
              throw new ServletException(e);
            } 
          } else {
            // A non-multipart request is only logged; nothing is forwarded or written to the
            // response.
            log.info("upload failed! no file selected<BR />");
          }
    }

    /**
     * Resolves the temp upload folder, with "upload/temp/" as the default and a trailing '/'
     * always added, and creates it under the web application root.
     */
    public void init()throws ServletException{
        tempPath = getServletConfig().getInitParameter("UploadFilePath");
        if((tempPath == null) || (tempPath.length() == 0)){
            tempPath = "upload/temp/";
        }
        if(!tempPath.endsWith("/")){
        	tempPath +="/";
        }
        // NumberUtils.toInt returns 0 when the parameter is missing or not numeric.
        maxFileSize = NumberUtils.toInt(getServletConfig().getInitParameter("MaxFileSize"));
        String path = getServletConfig().getServletContext().getRealPath(tempPath);
        File temp_Path = new File(path);
        if(!temp_Path.exists()){
            temp_Path.mkdirs();
        }
    }
    /**
     * Takes the name between the last '/' before the last '.' and that '.': ".../app/srv/TXN01.do"
     * gives "TXN01"; it returns null when there is no '/'.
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
     * Takes the path segment just before the service name: ".../app/srv/TXN01.do" is cut to
     * ".../app/srv", which gives "srv"; it returns null when either '/' is missing.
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
