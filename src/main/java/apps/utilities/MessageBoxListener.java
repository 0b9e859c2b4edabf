/*
 * Callbacks for MessageBox buttons, each given the request code passed to show.
 */
package apps.utilities;

public interface MessageBoxListener 
{
	public void onMessageBoxOkPressed(int requestCode);
	public void onMessageBoxExitPressed(int requestCode);
	public void onMessageBoxCancelPressed(int requestCode);
}
