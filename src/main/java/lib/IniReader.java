/*
 * Reads and writes the client's settings file named by RCodes.fileName, a line-based text file of
 * port mappings, flag lines and key=value options. loadValues creates a default file when none
 * exists, sets RCodes values from flag and key lines, and returns every other line parsed by
 * MapSetting.processLine. saveValues rewrites the file from a mapping list and the flags, then
 * calls saveMisc, which rereads the file, drops every key line and appends the current key values
 * from RCodes. Every file access goes through getFile, which chooses the macOS location through
 * OSXAdapter.
 */
package lib;

import client.MapSetting;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.OutputStreamWriter;
import java.util.Enumeration;
import java.util.Vector;

import osxadapter.OSXAdapter;

public class IniReader
{
   /**
    * A flag line must equal one of these after trimming, case-sensitively, while key lines match
    * far more loosely.
    */
   static final String webField="use webui";
   static final String hideField="hide uiframe";
   public static final String useSSLtag="ssl";

   /**
    * A key matches as a case-insensitive substring anywhere in a line. When a line holds several
    * keys, the order of the loadValues else-if chain decides which one is used, and a mapping line
    * containing a key word is taken as that setting.
    */
   private static final String parentProxyAddress="ParentProxyAddress";
   private static final String parentProxyPort="ParentProxyPort";
   private static final String pictureQuality="PictureQuality";
   private static final String GIFCompression="GIFCompression";
   private static final String TUN="TUN";
   private static final String MemUsage="MemoryUsage";

   /**
    * Every line of the prefix starts with "#", so loadValues skips it. It heads both the default
    * file and every saveValues rewrite.
    */
   public static final String defaultSettingsPrefix=
           "# This is a sample toonel.ini file used by toonel.net client application."+RCodes.CRLF+
           "# This file contains the mappings of IP ports."+RCodes.CRLF+
           "# Each entry should be kept on an individual line and has the following format:"+RCodes.CRLF+
           "# [local port number];[host];[remote port number]"+RCodes.CRLF+
           "# Additionally, comments (such as these) may be inserted on individual lines"+RCodes.CRLF;

   /**
    * The default file's mappings follow its loopback line, which writeDefaultSettings writes from
    * RCodes.mainPort and RCodes.uiPort.
    */
   public static final String defaultSettingsPostfix=
           "25;SMTP Server [Outgoing mail sample];25"+RCodes.CRLF+
           "110;POP  Server [Incoming mail sample];110"+RCodes.CRLF+
           "143;IMAP Server [Incoming mail sample];143";

   /**
    * Holds the same sample mappings as defaultSettingsPostfix; writeDefaultSettings chooses
    * between the two by RCodes.UNIX_OS.
    */
   public static final String defaultUnixSettingsPostfix=
           "25;SMTP Server [Outgoing mail sample];25"+RCodes.CRLF+
           "110;POP  Server [Incoming mail sample];110"+RCodes.CRLF+
           "143;IMAP Server [Incoming mail sample];143";

   private static File getFile(String fileName) throws IOException{
       File file=null;
       if(RCodes.MAC_OS_X) file=OSXAdapter.getFile(fileName);
       else file=new File(fileName);
       // Any file over 1 MB is rejected. Writers call this too, so an oversized file also
       // cannot be overwritten.
       if(file.length()>1024*1024){
          throw new IOException("Input format error");
       }
       return file;
   }

   /**
    * Lines are trimmed before matching, and a key line whose "=" is missing or first is ignored.
    * Parent proxy address and port are collected and applied together once at the end, as empty
    * strings when absent. A line that MapSetting.processLine rejects is silently dropped,
    * including an empty line.
    */
   public static Vector loadValues() throws Exception{
        String line=null;
        File app=getFile(RCodes.fileName);
        // On first run the default file is written first, so its loopback mapping and samples are
        // read back below.
        if(!app.exists()) writeDefaultSettings();


        FileReader fr=null;
        LineNumberReader appReader=null;
        InputStreamReader inr=null;

        int line_number=0;
        Vector v=new Vector(4,2);

        String addr="";
        String port="";

        fr=new FileReader(app);
        inr=fr;
        appReader=new LineNumberReader(inr);
        line_number=1;
        while((line=appReader.readLine())!=null){
            line=line.trim();
            if(line.startsWith("#")){
                // comment line
            }else if(line.equals(webField) ) {
                RCodes.useWebUI=true;
            }else if(line.equals(hideField) ) {
                RCodes.hideMainFrame=true;
            }
            else if(line.toLowerCase().indexOf((pictureQuality.toLowerCase()))>-1){
                   int pos=line.indexOf("=");
                   if(pos>0){
                       String val=line.substring(pos+1).trim();
                       RCodes.setJpegQValue(val);
                   }

             }else if(line.toLowerCase().indexOf((parentProxyAddress.toLowerCase()))>-1){
                    int pos=line.indexOf("=");
                    if(pos>0){
                        addr=line.substring(pos+1).trim();
                    }
              }else if(line.toLowerCase().indexOf((parentProxyPort.toLowerCase()))>-1){
                    int pos=line.indexOf("=");
                    if(pos>0){
                        port=line.substring(pos+1).trim();
                    }
              }else if(line.toLowerCase().indexOf((GIFCompression.toLowerCase()))>-1){
                    int pos=line.indexOf("=");
                    if(pos>0){
                        String val=line.substring(pos+1).trim();
                        RCodes.setGIFCompression(val);
                    }

              }else if(line.toLowerCase().indexOf((MemUsage.toLowerCase()))>-1){
                    int pos=line.indexOf("=");
                    if(pos>0){
                        String val=line.substring(pos+1).trim();
                        RCodes.setFrameSize(val);
                    }
              }
              else{
                    try{
                        v.addElement(MapSetting.processLine(line));
                    }catch(Exception e){

                    }
            }
            line_number++;
        }
        inr.close();
        inr=null;

        // Called even when neither key appeared, so the setter receives two empty strings in that
        // case.
        RCodes.setParentProxy(addr,port);
        return v;
   }

    private static void writeDefaultSettings() throws Exception{
        File file=getFile(RCodes.fileName);
        OutputStreamWriter fwriter=new FileWriter(file);
        BufferedWriter bwriter=new BufferedWriter(fwriter);
        bwriter.write(defaultSettingsPrefix);
        bwriter.write(RCodes.mainPort+";127.0.0.1;"+RCodes.uiPort+(RCodes.UNIX_OS?RCodes.CRLF:"\n"));
        if(!RCodes.UNIX_OS)bwriter.write(defaultSettingsPostfix);
        else bwriter.write(defaultUnixSettingsPostfix);
        bwriter.flush();
        bwriter.close();
        bwriter=null;
        fwriter.close();
        fwriter=null;
    }

   /**
    * The whole file is read into memory and the reader closed before the file is reopened for
    * writing, because opening the FileWriter truncates it. Every line containing a key is dropped.
    * GIF compression, picture quality and memory usage are then always appended, and the proxy
    * address and port only when the address is non-empty. Read and write errors are replaced by
    * IOExceptions with generic messages.
    */
   public static void saveMisc()
                     throws IOException{
       String line=null;
       Vector lines=new Vector();
       LineNumberReader reader=new LineNumberReader(new FileReader(getFile(RCodes.fileName)));
       String text="";

       try{
            int line_number=1;
            while((line=reader.readLine())!=null){
                   line.trim();
                   lines.addElement(line);
                   line_number++;
            }
        }catch(IOException ioex){
            throw new IOException("Error reading settings");
        }finally{
            reader.close();
            reader=null;
        }

        // From here the file is empty, and its former content exists only in lines.
        BufferedWriter writer=new BufferedWriter(
                                new FileWriter(getFile(RCodes.fileName)));
        Enumeration e;
        try{

           e=lines.elements();

           while(e.hasMoreElements()){
                 line=(String)e.nextElement();
                 if( (line.toLowerCase().indexOf(IniReader.GIFCompression.toLowerCase()))>-1||
                      (line.toLowerCase().indexOf(IniReader.pictureQuality.toLowerCase()))>-1||
                      (line.toLowerCase().indexOf(IniReader.parentProxyAddress.toLowerCase()))>-1||
                      (line.toLowerCase().indexOf(IniReader.parentProxyPort.toLowerCase()))>-1||
                      (line.toLowerCase().indexOf(IniReader.MemUsage.toLowerCase()))>-1){

                    // rewritten below with the current values
                 }else{
                    writer.write(line);
                    writer.newLine();
                 }
           }

           writer.write(IniReader.GIFCompression+"="+RCodes.getGIFCompression());
           writer.newLine();

           writer.write(IniReader.pictureQuality+"="+RCodes.getJpegQValue());
           writer.newLine();

           writer.write(IniReader.MemUsage+"="+RCodes.getFrameSize());
           writer.newLine();

           if(!(RCodes.getParentProxyAddress()).equals("")){
              writer.write(IniReader.parentProxyAddress+"="+RCodes.getParentProxyAddress());
              writer.newLine();
              writer.write(IniReader.parentProxyPort+"="+RCodes.getParentProxyPort());
              writer.newLine();
           }

           writer.flush();



        }catch(IOException ioex){
            throw new IOException("Error writing settings");
        }finally{
           writer.close();
           writer=null;
        }

   }

   /**
    * Overwrites the file with the prefix, one getString line per MapSetting and the set flags, so
    * the loopback line is kept only if the list contains it. Exceptions are printed, not thrown.
    */
   public static void saveValues(Vector tunnelSettings){
        BufferedWriter writer=null;
        MapSetting temp=null;

        Enumeration e=null;
        try{
            writer=new BufferedWriter(new FileWriter(getFile(RCodes.fileName)));
            writer.write(defaultSettingsPrefix);
            e=tunnelSettings.elements();
            while(e.hasMoreElements()){
              temp=(MapSetting)e.nextElement();
              writer.write(temp.getString());
              writer.newLine();
            }

            if(RCodes.useWebUI) {
               writer.write(webField);
               writer.newLine();
            }

            if(RCodes.hideMainFrame)  {
               writer.write(hideField);
               writer.newLine();
            }

           writer.flush();
        }catch(Exception ex){
            ex.printStackTrace();
        }finally{
            if(writer!=null){

                try{
                   writer.close();
                   // Runs only after the writer closed successfully, because saveMisc rereads this
                   // complete file to append the key values. If the writer was never created,
                   // saveMisc is skipped.
                   saveMisc();
                }catch(IOException ex){
                   ex.printStackTrace();
                }
                writer=null;

            }

        }
    }
}
