// Stand-in for org.jupnp.android.AndroidUpnpService (jUPnP's Android module, which needs Jetty and a servlet
// container): the interface of the binder that AndroidUpnpServiceImpl hands to bound activities, with the
// members the app calls.
package org.jupnp.android;

import org.jupnp.UpnpService;
import org.jupnp.controlpoint.ControlPoint;
import org.jupnp.registry.Registry;

public interface AndroidUpnpService {

    /** The running UPnP stack. */
    UpnpService get();

    Registry getRegistry();

    ControlPoint getControlPoint();
}
