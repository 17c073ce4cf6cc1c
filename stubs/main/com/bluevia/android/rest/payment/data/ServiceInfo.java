// Stand-in for the BlueVia SDK's description of the service being paid for (nothing reads it in
// the stand-in client).
package com.bluevia.android.rest.payment.data;

public class ServiceInfo {
    public ServiceInfo(String serviceId, String serviceName) {
    }
}
