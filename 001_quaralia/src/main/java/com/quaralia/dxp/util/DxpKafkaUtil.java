/*
 * Builds Kerberos settings for Kafka clients from a DataSourceExtendInfo row and a keytab file in
 * the "kafka" directory under the deployed war path. getKafkaJass renders a JAAS configuration as
 * a stream, getKafkaKerberos returns the principal and keytab name in a map, and
 * getDxpKafkaTopicUtil builds an EpointKafkaTopicUtil. That topic util gets SASL credentials when
 * a principal is found and is built plain otherwise. Each method opens its own DAO and closes it
 * itself. All three keep the last name ending in ".keytab" that File.list returns, and that method
 * fixes no order.
 */
package com.quaralia.dxp.util;

import com.quaralia.core.dao.CommonDao;
import com.quaralia.core.dao.ICommonDao;
import com.quaralia.core.utils.classpath.ClassPathUtil;
import com.quaralia.core.utils.file.FileManagerUtil;
import com.quaralia.core.utils.hadoop.EpointKafkaHelper;
import com.quaralia.core.utils.hadoop.EpointKafkaTopicUtil;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.dxp.doman.DataSourceExtendInfo;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class DxpKafkaUtil {

    /**
     * When principal is blank it comes from a row that has both a principal and a keytab
     * attachment. Without such a row, or on any exception (printed, not thrown), the result is an
     * empty stream.
     */
    public static InputStream getKafkaJass(String  principal) {
        ICommonDao dao = CommonDao.getInstance();
        try {
            if(StringUtil.isBlank(principal)) {
                String sql = "select * from DataSourceExtendInfo where principal is not null and keytabattachguid is not null";
                DataSourceExtendInfo extend = dao.find(sql, DataSourceExtendInfo.class);
                
                // With no usable row there is no principal to write, so an empty stream is
                // returned; the finally block still closes the DAO.
                if(extend == null) {
                    return new ByteArrayInputStream("".getBytes());
                }
                principal  = extend.getPrincipal();
            }
            
            String keytab = "";
            File kafkaFile = FileManagerUtil.createFile(ClassPathUtil.getDeployWarPath() + "kafka");
            // If the directory does not exist, list() returns null and the loop throws; the catch
            // below turns that into the empty stream.
            String[] arr = kafkaFile.list();
            for (String name : arr) {
                if (name.endsWith(".keytab")) {
                    keytab = name;
                }
            }
            
            // The KafkaClient and Client sections carry identical settings, and the keytab is
            // written relative to the working directory. For a file named x.keytab the line reads
            // keyTab="./x.keytab"; with no keytab found it reads keyTab="./".
            String content = 
                    "KafkaClient {\r\n" + 
                    "  com.sun.security.auth.module.Krb5LoginModule required\r\n" + 
                    "  useKeyTab=true\r\n" + 
                    "  keyTab=\"./" + keytab + "\"\r\n" + 
                    "  principal=\"" + principal + "\"\r\n" + 
                    "  debug=true;\r\n" + 
                    "};\r\n" + 
                    "Client {\r\n" + 
                    "  com.sun.security.auth.module.Krb5LoginModule required\r\n" + 
                    "  useKeyTab=true\r\n" + 
                    "  keyTab=\"./" + keytab + "\"\r\n" + 
                    "  principal=\"" + principal + "\"\r\n" + 
                    "  debug=true;\r\n" + 
                    "};";
            // getBytes() uses the platform default charset.
            return new ByteArrayInputStream(content.getBytes());
            
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            dao.close();
        }
        return new ByteArrayInputStream("".getBytes());
    }
    
    /**
     * Returns "principal" and "keytab" (a bare file name) from the contype 4 row; without such a
     * row (plain Kafka) the principal is null. The keytab is only searched for when the principal
     * is non-blank; otherwise it stays "".
     */
    public static Map<String,Object> getKafkaKerberos() {
        Map<String,Object> map = new HashMap<String,Object>();
        
        ICommonDao dao = CommonDao.getInstance();
        String sql = "select * from DataSourceExtendInfo where contype = 4";
        DataSourceExtendInfo extend = dao.find(sql, DataSourceExtendInfo.class);
        // The DAO is closed right after its one query, before the file system is read.
        dao.close();
        
        String principal = extend == null ? null : extend.getPrincipal();
        String keytab = "";
        
        if(StringUtil.isNotBlank(principal)) {
            File kafkaFile = FileManagerUtil.createFile(ClassPathUtil.getDeployWarPath() + "kafka");
            String[] arr = kafkaFile.list();
            for (String name : arr) {
                if (name.endsWith(".keytab")) {
                    keytab = name;
                }
            }
        }
        map.put("principal",principal );
        map.put("keytab", keytab);
        
        return map;
    }
    
    /**
     * A blank brokerServers is replaced by the servername of the kafka datasource, and a blank
     * principal by the one on the contype 4 row. The DAO is closed before any file work.
     */
    public static EpointKafkaTopicUtil getDxpKafkaTopicUtil(String brokerServers ,String principal) {
        ICommonDao dao = CommonDao.getInstance();
        EpointKafkaTopicUtil util = null;
        
        if(StringUtil.isBlank(brokerServers)) {
            String sql = "select servername from datasource where dstype = 'kafka'";
            brokerServers = dao.queryString(sql);
        }
        
        if(StringUtil.isBlank(principal)) {
            String sql = "select principal from DataSourceExtendInfo where contype = 4";
            principal = dao.queryString(sql);
        }
        
        dao.close();
        
        if(StringUtil.isNotBlank(principal)) {
            String path = "" ;
            File kafkaFile = FileManagerUtil.createFile(ClassPathUtil.getDeployWarPath() + "kafka");
            String[] arr = kafkaFile.list();
            for (String name : arr) {
                if (name.endsWith(".keytab")) {
                    // Unlike the other two methods, this keeps the full path of the keytab,
                    // because its bytes are read here.
                    path = ClassPathUtil.getDeployWarPath() + "kafka" + File.separator + name;
                }
            }
            
            File keytabFile = FileManagerUtil.createFile(path);
            byte[] keyByte = DxpCommonUtil.File2byte(keytabFile);
            // The keytab bytes and the principal together form the SASL credentials.
            util = new EpointKafkaTopicUtil(brokerServers,EpointKafkaHelper.createUserSasl(principal, keyByte));
        }
        else {
            util = new EpointKafkaTopicUtil(brokerServers);
        }
        
        return util;
    }
}
