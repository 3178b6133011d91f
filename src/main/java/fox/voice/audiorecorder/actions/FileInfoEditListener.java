/*
 * Receives the outcome of the file info dialog: the old and resulting file on save, or the old
 * file on cancel.
 */
package fox.voice.audiorecorder.actions;

import java.io.File;

public interface FileInfoEditListener {
	public void edit(File oldFile, File newFile);
	public void cancelled(File oldFile);
}
