/*
 * Names a unit of work handed to Betrieb; toString returns that name.
 */
package tw.obtelix;

public class Auftrag {
	protected String name_ = "Auftrag";
	
	public Auftrag(String name) { name_ = name; }
	public Auftrag() {}
	
	public String toString() { return name_; }
}
