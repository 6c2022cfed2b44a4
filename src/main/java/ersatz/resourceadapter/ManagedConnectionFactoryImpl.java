package ersatz.resourceadapter;

import java.io.PrintWriter;
import java.io.Serializable;
import java.util.Iterator;
import java.util.Set;

import javax.naming.Reference;
import javax.resource.NotSupportedException;
import javax.resource.ResourceException;
import javax.resource.spi.BootstrapContext;
import javax.resource.spi.ConnectionManager;
import javax.resource.spi.ConnectionRequestInfo;
import javax.resource.spi.ManagedConnection;
import javax.resource.spi.ManagedConnectionFactory;
import javax.resource.spi.ResourceAdapter;
import javax.resource.spi.ResourceAdapterAssociation;
import javax.resource.spi.ResourceAllocationException;
import javax.resource.spi.security.PasswordCredential;
import javax.security.auth.Subject;

/**
 * <CODE>ManagedConnectionFactoryImpl</CODE> is an implementation of the <CODE>javax.resource.spi.ManagedConnectionFactory</CODE>
 * interface.
 *
 * <p>The resource adapter can be configured in different ways based on the connection requirements
 *    of the underlying EIS instance. Some of the configuration properties that may be specified as part of the connection
 *    factory configuration are EIS instance name, user name and password.
 *
 * <p>If a resource adapter is configured using container configured sign-on mechanism, then the configuration properties
 *   related to user name and password should be specified as part of the connection factory configuration.
 */

public class ManagedConnectionFactoryImpl
    implements ManagedConnectionFactory, ResourceAdapterAssociation, Serializable
{

    Reference reference;
    public String defaultUserName = "";
    public String defaultPassword = "";
    /**
     * ra and rai refer to the same object once setResourceAdapter has run. Until then both are
     * null.
     */
    ResourceAdapter ra = null;
    String ServerName = "";
    String PortNumber = "";
    String userName = "";
    String password = "";
    String protocol = "";
    public ConnectionManager cm;
    private ManagedConnectionFactoryImpl mcf;
    /**
     * Template for this factory's configuration: server name, port, protocol, default credentials
     * and the EIS URL of the resource adapter. The setters write into it, and matching, equals and
     * hashCode all compare against it.
     */
    private ConnectionRequestInfoImpl crii ;
    private ResourceAdapterImpl rai = null;
    private BootstrapContext bootstrapCtx;

    /**
     * Keeps the resource adapter association to a single successful setResourceAdapter call.
     */
    private boolean raLoaded = false;
    PrintWriter pw;
    /**
     * When true, matchManagedConnections returns null without looking at the set, so every request
     * gets a new connection.
     */
    boolean forceMatchNull;
    public  String res_auth;
    String mfId;
    String cName = "ManagedConnectionFactoryImpl";

    /**
     * Default constructor
     */
    public ManagedConnectionFactoryImpl() {
        crii = new ConnectionRequestInfoImpl();
        pw = null;
    }

    /**
     * Creates a Connection Factory instance. The Connection Factory instance is initialized with the
     * passed ConnectionManager. When a client calls the ConnectionFactory instance's getConnection , the connection
     * factory instance will in turn use the ConnectionManager passed to it, to obtain a physical connection.
     * @param    ConnectionManager is the application server supplied connection manager.
     * @return   Connection factory instance.
     * @throw    ResourceException generic exception
     */
    public Object createConnectionFactory(ConnectionManager connectionmanager)
        throws ResourceException
    {
        cm = connectionmanager;
        Utility.log(cName+".createConnectionFactory cm="+cm);
        return new ConnectionFactoryImpl(this, cm);
    }

    /**
     * Creates a Connection Factory instance. Since the ManagedConnectionFactory does not allow unmanaged two-tier environments,
     * this method always fails.
     * @return   Connection factory instance.
     * @throw    ResourceException generic exception
     */
    public Object createConnectionFactory()
        throws ResourceException
    {
        Utility.log(cName+": error - non-managed detected");
        // Always throws, so this factory works only with a container-supplied ConnectionManager.
        throw new NotSupportedException("A non-managed two-tier application environment is not " +
            "supported in J2EE testing.");
    }

    /**
     * Called by the app server to create a physical/managed connection. This connection represents physical connection
     * to the eis, and all the behaviour of the mc-factory is combined in a single instance of mc.
     *
     * The ManagedConnection provides the implementation for getConnection() of ConnectionFactory. The app server will
     * then call ManagedConnection.getConnection to get the connection handle.
     *
     * @param   Subject is the requestor subject. It is used for reauthentication purposes.
     * @param	ConnectionRequestInfo is a struct that contains properties related to connection request. This is  provided
     *			by the application component, container, and/or the application server.
     * @return	mc is the managedconnection object
     * @throw   ResourceAllocationException if attempt to create mc fails.
     */
    public ManagedConnection createManagedConnection(Subject subject, ConnectionRequestInfo CRI)
        throws ResourceException
    {
        ManagedConnectionImpl mc;
        ConnectionRequestInfoImpl info = (ConnectionRequestInfoImpl)CRI;
        Utility.log(cName+".createManagedConnection subject="+subject+", cri="+info);
        mcf = this;
        // Credential precedence: subject first, then any non-empty value in the request info, then
        // the defaults. For example, subject user "a" with request user "b" gives "b", and request
        // user "" keeps "a". userName and password are local to each call, so nothing carries over
        // from an earlier request.
        String userName = "";
        String password = "";
        if (subject != null) {
            try {
                PasswordCredential pc = Utility.getPasswordCredential(this, subject, info);
                if (pc == null) {
                    Utility.log(cName+".createManagedConnection PasswordCredential = null, Subject not null.");
                } else if(pc.getUserName() == null || pc.getUserName().length() == 0) {
                    Utility.log(cName+".createManagedConnection userName=empty");
                } else {
                    userName = new String(pc.getUserName());
                    Utility.log(cName+".createManagedConnection"+
                            " PasswordCredential userName="+userName);

                    password = new String(pc.getPassword());
                    // don't display password value though
                    Utility.log(cName+".createManagedConnection"+
                            " PasswordCredential password=********");
                }
            } catch(Exception e) {
                Utility.log(cName+".createManagedConnection getPasswordCredential "+
                        "error: e="+e.toString());
            }
        }
        if (info != null) {
            String s = info.getUserName();
            // A null user name or password in the request info throws NullPointerException here.
            if(s.length() > 0) {
                userName = s;
            } else {
                Utility.log(cName+".createManagedConnection"+
                        " ConnectionRequestInfo userName="+s+". Use default="+userName);
            }
            Utility.log(cName+".createManagedConnection"+
                        " ConnectionRequestInfo userName="+userName);

            s = info.getPassword();
            if(s.length() > 0) {
                password = s;
            } else {
                Utility.log(cName+".createManagedConnection"+
                        " ConnectionRequestInfo password="+s+". Use default=********");
            }
            // don't display password value though
            Utility.log(cName+".createManagedConnection"+
                        " ConnectionRequestInfo password=********");
        }

        // The defaults replace both values together, so a password taken from the subject or the
        // request is dropped whenever this branch runs.
        if((subject == null && info == null)|| userName.length() == 0) {
            userName = defaultUserName;
            password = defaultPassword;
            Utility.log(cName+".createManagedConnection default userName="+userName);
            // don't display password value though
            Utility.log(cName+".createManagedConnection default password=********");
        }
        // have to deep copy so that we can change it.
        ConnectionRequestInfoImpl mcCrii = new ConnectionRequestInfoImpl(crii);
        // Resolved credentials go only into the per-connection copy. The factory template keeps
        // the default user name and password.
        mcCrii.setPassword(password);
        mcCrii.setUserName(userName);

        try {
            mc = new ManagedConnectionImpl(mcCrii);
            mc.setMcf(mcf);
            mc.setRes_Auth(res_auth);
            mc.setLogWriter(pw);
            // rai is null until setResourceAdapter has run. The resulting NullPointerException is
            // reported as ResourceAllocationException.
            Utility.log(cName+".createManagedConnection for eis="+rai.getEIS_URL()+" mc="+mc);
            return mc;
        } catch(Exception ex) {
            Utility.log(cName+".createManagedConnection : error - Exception ex="+
                    ex.getMessage());
            // Only the message is carried over. The original exception is not attached as the
            // cause.
            throw new ResourceAllocationException(ex.getMessage());
        }
    }

    public void setMatchNull(boolean truefalse) {
        forceMatchNull = truefalse;
    }

    /**
     *  Returns a matched managed connection from the candidate set of connections.
     * The Connection Factory instance
     * passes information with respect to the connection factory configuration, the connection type
     * that it represents, this information is enabled via the ConnectionRequestInfo ,  Subject
     * of the caller, and the configuration information of mcf. If in the candidate set
     * of connections passed by the AppServer, there is no connection available that can be
     * associated with the connection handle, the method would return null.
     *
     * @param   Subject is the requestor subject. It is used for reauthentication purposes.
     * @param   ConnectionRequestInfo is a struct that contains properties related to connection request. This is  provided
     *          by the application component, container, and/or the application server.
     * @return  ManagedConnection is a physical connection to the EIS.
     * @throw   ResourceException
     */
    public ManagedConnection matchManagedConnections(Set connectionSet, Subject subject, ConnectionRequestInfo info)
        throws ResourceException
    {
        String mName = ".matchManagedConnections";
        Utility.log(cName+mName+" Set="+connectionSet+" Subject="+subject+" Crinfo="+info);
        // default return mc to null
        ManagedConnectionImpl mc = null;
        if(forceMatchNull) {
            Utility.log(cName+mName+" force new connection");
            return mc;
        }

        ConnectionRequestInfoImpl mcCrii = null;
        // Candidates are compared with the factory's own configuration, holding the credentials
        // that createManagedConnection gives this subject and request info.
        ConnectionRequestInfoImpl curCrii = new ConnectionRequestInfoImpl(crii);
        ConnectionRequestInfoImpl req = (ConnectionRequestInfoImpl)info;
        PasswordCredential pc = subject == null ? null : Utility.getPasswordCredential(this, subject, req);
        String user = (pc == null || pc.getUserName() == null) ? "" : pc.getUserName();
        String pass = user.length() == 0 ? "" : new String(pc.getPassword());
        if(req != null && req.getUserName().length() > 0) {
            user = req.getUserName();
        }
        if(req != null && req.getPassword().length() > 0) {
            pass = req.getPassword();
        }
        if(user.length() > 0) {
            curCrii.setUserName(user);
            curCrii.setPassword(pass);
        }

        ManagedConnectionImpl wmc = null;
        Iterator it = connectionSet.iterator();
        int cnt = 0;
        // the last matching connection in the set is used
        while (it.hasNext()) {
            Object obj = it.next();
            Utility.log(cName+mName+" find next ManagedConnectionImpl in Set cnt="+
                    ++cnt+" obj="+obj);
            // Entries of any other type in the set are skipped.
            if (obj instanceof ManagedConnectionImpl) {
                wmc = (ManagedConnectionImpl)obj;
                mcCrii = wmc.getCrii();
                if(curCrii.equals(mcCrii)) {
                    String s;
                    // A candidate that still has an open handle is passed over. A match is taken
                    // only if it has no handle or is closed.
                    if(wmc.getCHandle() != null && !wmc.isClosed()) {
                        s = "connection handle should not exist";
                        Utility.log(cName+mName+"error: "+s+". connectionSet cnt="+cnt);
                    } else {
                        mc = wmc;
                        Utility.log(cName+mName+" connection handle == null. Set cnt="+cnt+" matched mc="+wmc);
                    }
                }
            }
        }
        if(mc == null) {
            Utility.log(cName+mName+" mc=null No match found. Set cnt="+cnt);
        } else {
            Utility.log(cName+mName+" match found mc="+mc);
        }
        return mc;
    }

    /**
     * With a logging facility of an ManagedConnectionFactory class.
     * @param	PrintWriter is the logging stream established by the application server for use by the
     *          ManagedConnectionFactory instance.
     */
    public void setLogWriter(PrintWriter printwriter)
        throws ResourceException
    {
        Utility.log(cName+".setLogWriter mcfi.pw="+pw+" ApplicationServer's PrintWriter="+printwriter);
        // A null writer is ignored and the previous one is kept.
        if(printwriter != null) {
            pw = printwriter;
        }
    }

    /**
     * Returns the log writer
     * @return PrintWriter
     */
    public PrintWriter getLogWriter()
        throws ResourceException
    {
        return pw;
    }

    /**
     * Gets the ResourceAdapter instance with which the ManagedConnectionFactory instance is associated
     * @return ResourceAdapter
     */
    public ResourceAdapter getResourceAdapter() {
        return ra;
    }

    /**
    * Sets the ResourceAdapter instance to be associated
    * with the ManagedConnectionFactory instance. The association can be set only once.
    * @param ResourceAdapter is the ResourceAdapter instance that is associated with the ManagedConnectionFactory instance.
    */
    public void setResourceAdapter(ResourceAdapter ra) throws ResourceException {
        Utility.log(cName+".setResourceAdapter arg="+ra);
        // Every call after the first successful one is rejected, with the same object or a
        // different one.
        if(ra == null) {
            String s = "Application Server cannot set ResourceAdapter to null";
            Utility.log(cName+".setResourceAdapter error: "+s);
            throw new ResourceException(s);
        }
        if(!raLoaded) {
            this.ra = ra;
            rai = (ResourceAdapterImpl)ra;
            // The EIS URL becomes part of the template, so factories bound to different adapters
            // neither match nor compare equal.
            crii.setRaName(rai.getEIS_URL());
            raLoaded = true;
        } else {
            if(this.ra == ra) {
                String s = "setResoruceAdapter called again by the Application Server "+
                    "with same ResourceAdapter value.";
                Utility.log(cName+".setResourceAdapter error: "+s);
                throw new ResourceException(s);
            } else {
                String s = "ResourceAdapter already set to "+this.ra+". Must not change association";
                Utility.log(cName+".setResourceAdapter error: "+s);
                throw new ResourceException(s);
            }
        }
    }

    /**
     * Each setter writes through to crii. Connections created earlier keep their old copy and stop
     * matching once a value changes.
     */
    public void setServerName(String name) {
        ServerName = name;
        crii.setServerName(ServerName);
    }
    public String getServerName() {
        return ServerName;
    }

    public void setPortNumber(String s) {
        PortNumber = s;
        crii.setPortNumber(PortNumber);
    }
    public String getPortNumber() {
        return PortNumber;
    }

    /**
     * The default user name is also written into the template that candidates are matched against.
     */
    public void setDUserName(String s) {
        defaultUserName = s;
        crii.setUserName(s);
    }
    public String getDUserName() {
        return defaultUserName;
    }
    public void setDPassword(String s) {
        defaultPassword = s;
        crii.setPassword(s);
    }
    public String getDPassword() {
        return defaultPassword;
    }

    public void setProtocol(String s) {
        protocol = s;
        crii.setProtocol(protocol);
    }
    public String getProtocol() {
        return protocol;
    }

    public ConnectionManager getCM() {
        return cm;
    }

    public String getRes_Auth() {
        return res_auth;
    }

    public void  setRes_Auth(String r) {
        res_auth = r;
    }

    public int hashCode() {
        // mfId is filled once from crii's id and then reused. Setter calls made after the first
        // hashCode do not change the hash.
        if(mfId == null || mfId.length() == 0) {
            crii.hashCode();
            mfId = crii.getId();
        }
        return mfId.hashCode();
    }

    public boolean equals(Object other) {
        boolean match = false;
        if(other == null) {
            return match;
        }
        if (other instanceof ManagedConnectionFactoryImpl) {
            ManagedConnectionFactoryImpl otherMcf = (ManagedConnectionFactoryImpl) other;

            try {
                // Different hashes end the check early. Equal hashes still require the full
                // templates to be equal.
                if(hashCode() == otherMcf.hashCode()) {
                    match = crii.equals(otherMcf.crii);
                } else {
                    Utility.log(cName+".equals("+otherMcf+") return="+match);
                    return false;
                }
            } catch(Exception e) {
                Utility.log(cName+".equals("+otherMcf+") Exception="+e);
                return false;
            }
        } else {
            return match;
        }
        return match;
    }

    /**
     * Check if the Timer has been started and is working
     */
    public boolean isTimerWorking() {
        // A null ra also ends in false, through the NullPointerException caught below.
        ResourceAdapterImpl rai = (ResourceAdapterImpl)ra;
        try{
            if(rai.bootstrapCtx == null) {
                throw new Exception("bootstrapCtx=null");
            }
            // The timer is not kept. Only the fact that creation succeeded is reported.
            rai.bootstrapCtx.createTimer();
            Utility.log(cName+".isTimerWorking Timer was created. ");
        } catch(Exception e) {
            Utility.log(cName+".isTimerWorking Error: "+e);
            return false;
        }
        return true;
    }
}
