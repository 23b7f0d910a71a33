package com.ellator.ctitogo;

import android.app.Application;

import com.ellator.ctitogo.host.AppHost;

import java.net.Socket;

import javax.net.SocketFactory;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

/**
 * Each test starts the app as its host does; afterwards the service is destroyed, once its TLS
 * server listens, so that the next test gets the port.
 */
public abstract class AppTestBase {
    protected AppHost host;
    protected Application context;

    @Before
    public void SetUp() {
        context = RuntimeEnvironment.getApplication();
        host = AppHost.Launch();
    }

    @After
    public void TearDown() throws Exception {
        host.callLog.shutdown();
        CtiService srv = host.srv.get();
        if (CtiService.myInst != srv) return;
        if (srv.httpSrv.getState() != CtiConnServerBase.SRVS_NONE) {
            Socket socket = CtiClient.Connect(SocketFactory.getDefault(), srv.serverPort);
            socket.close();
        }
        host.srv.destroy();
    }
}
