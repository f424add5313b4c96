// Stand-in for the device's WebView provider, which Robolectric (the host here) lacks: a service
// worker controller that takes the bridge's client and does nothing with it.
package ir.privivel.webview;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ServiceWorkerController.class)
public class ServiceWorkerControllerStandIn {

    @Implementation
    protected static ServiceWorkerController getInstance() {
        // Returns a new controller on each call, with null settings and an ignored client, while
        // Android's controller is shared and uses both.
        return new ServiceWorkerController() {
            @Override
            public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
                return null;
            }

            @Override
            public void setServiceWorkerClient(ServiceWorkerClient client) {}
        };
    }
}
