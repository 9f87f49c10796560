import javax.microedition.lcdui.Graphics;

/*
 * All "screen-like" objects in a particular application (which will try
 * to render information of relevance to a user and are drawn by a container)
 * should implement this interface.
 */
public interface Screen
{
	/*
	 * Set up internal content.
	 */
	public void init();

	/*
	 * Internal logic is done here.
	 */
	public void update();

	/*
	 * Our rendering routines go here.
	 */
	public void paint( Graphics g );

	/*
	 * Reset Screen to a default state.
	 */
	public void reset();

	/*
	 * Release any Screen-related assets.
	 */
	public void release();
}
