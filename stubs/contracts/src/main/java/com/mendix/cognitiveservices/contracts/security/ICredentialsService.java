// Stand-in for the host application's contract API: only what the plug-in calls.
package com.mendix.cognitiveservices.contracts.security;

import java.util.concurrent.Future;

public interface ICredentialsService {
	Future<ICredentials> getCredentials(String serviceName);
}
