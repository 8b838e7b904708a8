/*
 * Declares the callbacks a sync session uses to drive its UI and transfer state. They cover
 * progress, messages, queueing, sending and removing files, page data, connection and server
 * state, and cancel and finish notices. Connections arrive as SyncTarget and files as
 * BluetoothDeviceEntry. CancelTransferRunnable calls cancelTransfer on an implementation after
 * setting its manager's paused flag.
 */
package com.quabevel.mobilesheetspro.sync;

public interface SyncListener {

	public void notifyReady();
	void setProgress(int progress);
	void updateProgress(int nElementsComplete, int nTotalElements);
	void showProgressDialog(int syncMode, int nMaxProgress, boolean showTitles);
	void reportFileInfo(int directory, String name, String path,
			int fileSize, String markerName, int lyricCount,
			String lyricStart, String key);

	void showMessage(int titleID, String msg, int type, int duration);
	void setTransferState(int bytesTransferred,			
							boolean isTextFile);
		
	void setTransferOptions(int nPages, boolean autoImport, 
			boolean overwrite, boolean wantMarkers);				

	void queueFile(BluetoothDeviceEntry file);
	void queueFileWithOverwrite(BluetoothDeviceEntry file, boolean wantPrompt);
	void sendPageData(PageData page, int nRemainingPages, int nAllowedSkips);

	void setConnection(SyncTarget connection);
	void setConnected(boolean bConnected);
	void setServerState(boolean leader, boolean autoSync,
			int pageTurnMode);
	void onDisconnected();
	void setStatus(int newStatus);
	void removeFile(BluetoothDeviceEntry file);

	void clearConnection(SyncTarget connection);
	void cancelTransfer();
	void sendFile(BluetoothDeviceEntry file);

	void finishSync();
	void onPermissionNeeded();
	void refreshView();
}
