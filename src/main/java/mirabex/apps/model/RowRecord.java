package mirabex.apps.model;

/**
 * The default greeting recording: its name and the path of its file "<name>-.mp3".
 */
public class RowRecord {
	private String mFileName;
	private String mFilePath;

	public RowRecord(String fileName, String filePath) {
		this.mFileName = fileName;
		this.mFilePath = filePath;
	}

	public String getmFileName() {
		return mFileName;
	}

	public String getmFilePath() {
		return mFilePath;
	}
}
