/*
 * Message-driven bean that receives string messages through MsgListenerInterface and only records
 * them: onMessage prints the message to standard output and logs it, while offMessage only logs
 * it. The container supplies the context through setMessageDrivenContext, which keeps it in a
 * transient field, and ejbCreate and ejbRemove only log.
 */
package ersatz.resourceadapter;

import javax.ejb.MessageDrivenBean;
import javax.ejb.MessageDrivenContext;

public class MessageTakerMD implements MessageDrivenBean, MsgListenerInterface {

    private transient MessageDrivenContext mdbContext;
    
    String cName = "MessageTakerMD";

    public MessageTakerMD() {
    }

    public void setMessageDrivenContext(MessageDrivenContext ctxt) {
			mdbContext = ctxt;
            System.out.println(cName + ".setMessageDrivenContext");
			Utility.log(cName + ".setMessageDrivenContext");

    }

    public void ejbRemove() { 
            Utility.log(cName + ".ejbRemove");
    }

    public void ejbCreate() {
            Utility.log(cName + ".ejbCreate");
    }

    public void onMessage(String message) {
            System.out.println(cName + ".onMessage Message=" + message);
            // An exception thrown by the log call is caught and logged again here, so it does not
            // reach the caller.
            try{
            	Utility.log(cName + ".onMessage Message=" + message);
            }   
            catch (Exception ex){
                Utility.log(cName + ".onMessage Exception caught=" + ex.toString()); 
            }
    }

    public void offMessage(String message) {
            try{
	            Utility.log(cName + ".offMessage Message=" + message);
            }   
            catch (Exception ex){
                Utility.log(cName + ".offMessage Exception caught=" + ex.toString()); 
            }
    }
}
