package tw.lorronia;

/** Wenn's uns mal ungeheuer druecken sollte, ein int in ein Haltechen zu tun ;-)
    */
public class IntHalter
{	public int i_ = 0;
	
	public IntHalter(int i) { i_ = i; }
	public IntHalter() {}
	
	public String toString() { return String.valueOf(i_); } // ohne Objektkennung
	
};
