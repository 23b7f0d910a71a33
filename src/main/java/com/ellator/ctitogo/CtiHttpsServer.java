/*
 * Runs a TLS server on a TCP port for the CtiService that serves one client at a time.
 * StartSrv(port) starts an AcceptThread that builds an SSLServerSocket from a bundled PKCS12 store
 * and passes each accepted socket to a ConnectedThread, whose CtiAppProt reads until the link
 * drops. CloseSrv, StartNewConnection, SendActionUrl and ConnectedThread.cancel lock this object,
 * the same lock setState takes. A new client is closed while the current connection still checks
 * as live. isDeviceReady is not overridden, so the device always counts as ready.
 */
package com.ellator.ctitogo;

import android.util.Log;

import com.ellator.ctitogo.ui.main.InfoList;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

public class CtiHttpsServer extends CtiConnServerBase {
    private AcceptThread acceptThr = null;
    private ConnectedThread connectedThr = null;

    public CtiHttpsServer(){
     }

    public void OnCreate(CtiService svc){
        ctiService = svc;
		stateInfo = svc.infoList.AddInfo(InfoList.INF_TYPE_INFO,
				InfoList.INF_BT_SRV_STATE,
				svc.getString(R.string.tcp_srv_info_head),"");
        setState(SRVS_NONE);
    }

    public void StartSrv(int port){
        // A port change closes the running server first, so the state check below passes and a new
        // listener binds the new port. For example, when listening on 8443 and called with 9443,
        // the old socket closes, srvPort becomes 9443 and a new AcceptThread starts.
        if(srvPort!=port){
            CloseSrv();
            srvPort=port;
        }

        if((srvFlags &SRVF_ENABLED)==0){
            CloseSrv();
            return;
        }

        // A listener or connection that already exists on the same port is left running.
        if(srvState!=SRVS_NONE)
            return;

        if(connectedThr!=null) {
            connectedThr.cancel();
            connectedThr = null;
        }

        // A new thread is needed each time, because CloseSrv drops the old one and a Thread cannot
        // be started twice.
        if(acceptThr == null)
            acceptThr = new AcceptThread();

        setState(SRVS_LISTEN);
        acceptThr.start();
    }

    public synchronized void CloseSrv(){
        if(connectedThr!=null) {
            connectedThr.cancel();
            connectedThr = null;
        }
        if(acceptThr!=null) {
            acceptThr.cancel();
            acceptThr = null;
        }
        setState(SRVS_NONE);
    }

    /**
     * Enabling only sets the flag, and listening waits for the next StartSrv; disabling closes the
     * server at once.
     */
    public void SetEnable(boolean enableflag){
        if(enableflag)
            srvFlags|=SRVF_ENABLED;
        else {
            srvFlags&=~SRVF_ENABLED;
            CloseSrv();
        }
    }



    public void SrvLog(int type,String msg){
        Log.v("#CtiSrv",msg);
    }

    /**
     * The accept loop uses this to turn new clients away while the current one is live.
     */
    public boolean CheckConnection(){
        return connectedThr!=null? connectedThr.CheckConnection():false;
    }

    /**
     * A null socket is ignored. The old connection's cancel sets SRVS_LISTEN through
     * connectionLost, so SRVS_CONNECTED must be set afterwards.
     */
    public synchronized void StartNewConnection(SSLSocket sock){
        if(sock == null)
            return;

        if(connectedThr!=null){
            Log.v("#CtiSrv"," connectedThr.cancel()");
            connectedThr.cancel();
            connectedThr=null;
        }

        connectedThr=new ConnectedThread(sock);
        connectedThr.start();
        Log.v("#CtiSrv"," connectedThr.start()");

        setState(SRVS_CONNECTED);
    }

    private void connectionFailed() {
        setState(SRVS_LISTEN);
        SrvLog(InfoList.INF_BT_SRV_STATE,"connectionFailed");
    }

    /**
     * An accept thread that ends on its own, not through CloseSrv, closes the server, so that the
     * next StartSrv listens again.
     */
    private synchronized void acceptEnded(AcceptThread thr){
        if(acceptThr==thr)
            CloseSrv();
    }

    private void connectionLost(){
        setState(SRVS_LISTEN);
        SrvLog(InfoList.INF_BT_SRV_STATE,"connectionLost");
    }

    public void SendActionUrl(String action, String url,String file){
        // The lock keeps connectedThr from being swapped or cleared during the send; without a
        // connection nothing is sent.
        synchronized (this) {
            if (connectedThr != null)
                connectedThr.ctiProt.SendActionUrl(action, url, file);
        }
    }

    private class AcceptThread extends Thread {
        private SSLServerSocket srvSocket;

        public AcceptThread() {
            srvSocket = null;
        }

        public void run() {
            setName("AcceptThread");

            SSLSocket socket ;

            // Closes any socket left over; normally none exists yet.
            cancel();

            srvSocket=GetSrvSocket();

            // No socket means setup failed; acceptEnded returns the server to SRVS_NONE so that a
            // later StartSrv can try again.
            if(srvSocket==null) {
                acceptEnded(this);
                return;
            }

            setState(SRVS_LISTEN);

            while (srvSocket!=null && !Thread.currentThread().isInterrupted()) {
                try {
                    // The TLS handshake is not run here; it starts with the first read or write,
                    // on the connection thread.
                    socket =(SSLSocket)srvSocket.accept();
                    Log.v("#CtiSrv","srvSocket.accept()");

                    if(CheckConnection()){
                        Log.v("#CtiSrv","isConnected() -> socket.close()");
                        socket.close();
                    }
                    else
                        StartNewConnection(socket);

                } catch (IOException e) {
                    // Closing srvSocket in cancel makes accept throw, which ends the loop.
                    Log.v("#CtiSrv","AcceptThread IOException");
                    break;
                }
            }
            cancel();
            acceptEnded(this);
            Log.v("#CtiSrv","AcceptThread ended");
        }

        public void cancel() {
            if(srvSocket!=null) {
                try{
                    Log.v("#CtiSrv","AcceptThread srvSocket.close()");
                    srvSocket.close();
                } catch (IOException e) { }

                srvSocket=null;
            }
        }
    }

    /**
     * Uses one PKCS12 store both as the server key source and as the trust store. Every failure is
     * logged and yields null, so AcceptThread ends and closes the server.
     */
    public SSLServerSocket GetSrvSocket(){
        // The same password opens the store and unlocks its private key.
        char[] password = "KEYSTORE_PASSWORD".toCharArray();

        Log.v("#CtiSrv","CtiHttpSrv.run() port="+srvPort);

        try {
            // Trust certificates from a given source
            KeyStore trustStore = KeyStore.getInstance("PKCS12");
            Log.v("#CtiSrv","trustStore="+trustStore);
            // Read from the classpath root; if the resource is absent, the store is never loaded.
            InputStream tstore = CtiHttpsServer.class.getResourceAsStream("/servercert.p12");
            Log.v("#CtiSrv","getResourceAsStream srvCert="+tstore);
            if (tstore != null) {
                trustStore.load(tstore, password);
                tstore.close();
            }

            Log.v("#CtiSrv","tstore.close()");

            // The one store supplies both the server's own key and certificate through the key
            // managers and the certificates accepted from peers through the trust managers.
            TrustManagerFactory tmf = TrustManagerFactory.getInstance("X509");
            tmf.init(trustStore);
            KeyManagerFactory kmf = KeyManagerFactory.getInstance("X509");
            kmf.init(trustStore, password);

            SSLContext sslContext = SSLContext.getInstance("TLS");
            // With a null SecureRandom the provider uses its default randomness source.
            sslContext.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);

            Log.v("#CtiSrv","SSLContext="+sslContext);

            SSLServerSocketFactory factory = sslContext.getServerSocketFactory();

            Log.v("#CtiSrv","SSLServerSocketFactory="+factory);

            // Binds srvPort on all local addresses; with srvPort 0 the system picks a free port.
            SSLServerSocket srvSock= (SSLServerSocket) factory.createServerSocket(srvPort);

            Log.v("#CtiSrv","srvSock="+srvSock);

            return srvSock;
        } catch (IOException e) {
            Log.v("#CtiSrv","IOException");
        } catch (CertificateException e) {
            Log.v("#CtiSrv","CertificateException");
        } catch (NoSuchAlgorithmException e) {
            Log.v("#CtiSrv","NoSuchAlgorithmException");
        } catch (KeyStoreException e) {
            Log.v("#CtiSrv","KeyStoreException");
        } catch (UnrecoverableKeyException e) {
            Log.v("#CtiSrv","KeyStoreException");
        } catch (KeyManagementException e) {
            Log.v("#CtiSrv","KeyStoreException");
        }

        return null;
    }

    private class ConnectedThread extends Thread {
        private SSLSocket socket = null;
        public CtiAppProt ctiProt;

        public ConnectedThread(SSLSocket s) {
            ctiProt=new CtiAppProt();
            socket = s;

            try {
                ctiProt.Init(ctiService,socket.getInputStream(),socket.getOutputStream());
            } catch (IOException e) {
            }
        }

        public void run() {
            setState(SRVS_CONNECTED);

            // A negative ReadSocket result or an IOException ends the session, and cancel closes
            // the socket and reports the loss.
            while (!currentThread().isInterrupted() && socket!=null){
                try {
                    if(ctiProt.ReadSocket()<0)
                        break;
                } catch (IOException e) {
                    break;
                }

            }
            cancel();
        }

        /**
         * The null check makes a repeated cancel do nothing, so connectionLost fires once per
         * connection even when run and CloseSrv both cancel.
         */
        public void cancel() {
            synchronized (CtiHttpsServer.this) {
                if(socket==null)
                    return;

                try {
                    Log.v("#CtiSrv","Connection socket.close()");
                    socket.close();
                } catch (IOException e) { }

                socket=null;
                connectionLost();
            }
        }

        public boolean CheckConnection(){
            // Live only when the socket is open and connected and the protocol layer also reports
            // the link as alive.
            return socket!=null && socket.isConnected()? ctiProt.CheckConnection():false;
        }
    }

}
