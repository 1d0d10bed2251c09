// Stand-in for the AndroidPIT appvertising listener: the callbacks the app implements.
package de.androidpit.appvertising;

public interface AppvertisingListener {
	void onClick(String name, String data);

	void onFailedToReceiveApp(AppView.ErrorCode error);

	void onReceiveApp(String id, String type);
}
