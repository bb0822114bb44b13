/*
 * Writes new account files and routes login and existence checks by the group's auth mode.
 * writeUserFile stores one binary record per user under the group's data path and returns a code
 * that RegisterHandler sends to the client. checkLogin and userExists dispatch on the same mode: 4
 * goes to the URL checker, 0 is answered locally, and other values go to the database checker.
 */
package unnamed;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;

import com.alsara.jchat.ServerConfig;
import org.apache.log4j.Logger;

public class UserAuthHandler
{
	private ChatGroup context;

	public UserAuthHandler(ChatGroup ctx)
	{
		this.context = ctx;
	}
	
	public final int writeUserFile(String username,String password,String email) {
        try
        {
            int ret = 0;
            File file = null;
            String sFile = null;
            // One file per user, named by the user name as given, so an existing file means the
            // name is taken and gives 4.
            sFile = new StringBuffer(this.context.getDataPath()).append(ServerConfig.fileSeparator).append(username).toString();
            file = new File(sFile);
            if (file.exists()) {
                ret = 4;
            }
            else {
                int byteLen = 0;
                
                FileOutputStream fos = new FileOutputStream(sFile,false);
                BufferedOutputStream bos = new BufferedOutputStream(fos, 1024);
                ByteBuffer dst = null;
                
                byte bts[]= username.getBytes();
                byte btsPwd[] = password.getBytes();
                byte [] btsEmail = email.getBytes();
                
                short SHORT_BYTES = 2;
                short usernameLen = (short)bts.length;
                short pwdLen = (short)btsPwd.length;
                short emailLen = (short)btsEmail.length;
                
                // Four shorts: a leading 2 plus one length prefix per field; for user bob,
                // password pw and email a@b this is 8+3+2+3 = 16 bytes, with shorts big-endian and
                // text in the platform charset.
                byteLen = SHORT_BYTES*4 + usernameLen+pwdLen +emailLen;
                dst = ByteBuffer.allocate(byteLen);
                
                //head
                dst.putShort((short) 2);
                //user
                dst.putShort(usernameLen);
                dst.put(bts);
                //pwd
                dst.putShort(pwdLen);
                dst.put(btsPwd);
                //email
                dst.putShort(emailLen);
                dst.put(btsEmail);
               
                try {
                    bos.write(dst.array());
                } finally {
                    bos.close();
                    fos.close();
                }
                dst = null;
            }
            return ret;
        }
        catch(Exception ex)
        {
        	log.error("Error to add new user file: " + ex.getMessage());
        	// Any failure, including an I/O error while writing, returns 5.
        	return 5;
        }
    }
	
	private static Logger log = Logger.getLogger(UserAuthHandler.class);
	
	public final int checkLogin(ChatUser user, String userName, String password, boolean passwordHashed)
    {
        int mode = context.getAuthMode();
        switch (mode) 
        {
	        case 4:
	        	return this.context.urlAuth.checkLogin(user, userName, password);
	        case 0:
	        	// Mode 0 answers every login with 0.
	        	return 0;
	        default:
	        	return this.context.databaseAuth.checkLogin(userName, password, passwordHashed);
        }
    }

	public final boolean userExists(String userName)
    {
		switch (this.context.getAuthMode()) 
        {
	        case 0:
	            return false;
	        case 4:
	        	// Probes the URL checker with an empty password; results 0 and 1 both count as the
	        	// name existing.
	        	int rc = this.context.urlAuth.checkLogin(null, userName, "");
			return rc == 0 || rc == 1;
	        default:
	        	return this.context.databaseAuth.userExists(userName);
        }
    }

}
