package com.quanetor.mllib.unsupervised;

import java.awt.Font;
import java.awt.Graphics;
import java.text.NumberFormat;

/**
 Converts a double into its exponential string
representation with a ten and exponent separated, drawn
in standard scientific notation.<p>
 
In the main method you can see how to use this class.<p>
 
If you need to use the exponents, this class gives you both as
Strings and the exponent as an int (not the Number, yet.) That's
useful for further processing.<p>
 
If you only need to use it as a label, you need to instantiate it
by calling the appropriate parametrized constructor and then use it
to get the size of the resulting text String. Then, set the size of 
the required component by the returned size and call the method
drawTickLabel from within its paint method. The constructor
also has as parameters the required Font and size etc. information.
*/
public class ExpNumber {
	private int exp;
	private double number;
	private int lh, lw, mh,mw, mo ;
	private int h, w, fSize ;
	private int fontSize, fontStyle;
	private String fontName;
	private String st1, st2 ;
    /**
     * Makes an exponential label for the scale. Sets the relative position field, too.
     */
	public ExpNumber(double number,   Graphics g, int fontSize, String fontFace, int fontStyle) {
		this.number = number;
		String text = new String();
		text = getExponent(this.number, 1, 1, text);
		this.fontSize = fontSize;
		fontName = fontFace;
		this.fontStyle = fontStyle;
		exp = getExponent(text);
		findBounds(text, g, fontSize, fontName, fontStyle); // sets important parameters
	}
	/**
	 * base 10'da yazilmis olarak üssü ve kat sayisi 
	 * belirtilen sayinin hesaplanmasi
	 * mid: maximum integer digits, mfd: maximum fraction digits
	 */
	public static String getExponent(double num, int mid, int mfd, String text) {
		// Builds mantissa, 'e', exponent, with the mantissa in [1, 10) before it is formatted in
		// the default locale. A negative num replaces text with '-'; otherwise the result is
		// appended to text.
		double base = 10; int exp;
		NumberFormat nf = NumberFormat.getInstance();
		nf.setMaximumFractionDigits(mfd);
		nf.setMaximumIntegerDigits(mid);
		boolean sign;
		double n; // mantissa
		if (num == 0) return text + "0";
		if ((sign = (num < 0))) num = -num;
		// num >= 1
		if (num >= 1.0) {
			exp = 0;
			// The loop ends with n below 1, so n*10 is the mantissa. Example: 3200 gives 320, 32,
			// 3.2, 0.32, exp 3 and text '3.2e3'.
			while ((n = num/base) >= 1) { // n=mantissa
				++exp; base *= 10;
			}
			if (sign) text = "-";
			// A mantissa that rounds up to 10 is written as 1 with the next exponent.
			if ((n *= 10) >= 10 - 0.5 * Math.pow(10, -mfd)) { n /= 10; ++exp; }
			text += nf.format(n)+"e"+Integer.toString(exp);
			return text;
		} 
		else { // num < 1
			exp = 1;
			// Example: 0.05 gives 0.5 then 5, so the text is '5e-2'.
			while ((n = num*base) <= 1) { // n=mantissa
				++exp; base *= 10;
			}
			// An exact power of ten stops one step late: 0.1 gives n 10 with exp 2, which is
			// corrected to '1e-1', as is a mantissa that rounds up to 10.
			if  (n >= 10 - 0.5 * Math.pow(10, -mfd)) { n/=10;--exp; }
			if (sign) text = "-";
			text += nf.format(n)+"e-"+Integer.toString(exp);
		}
		return text;
	}
	/**
	 * Returns 0 when text has no 'e'.
	 */
	public static double getMantissa(String text) {
		int i;
		if ((i=text.indexOf('e')) != -1) {
			return Double.valueOf(text.substring(0,i)).doubleValue();
		}
		else return 0.0;
	}
	/**
	 * Returns 0 when text has no 'e'. The sign is parsed too, so '5e-2' gives -2.
	 */
	public static int getExponent(String text) {
		int i;
		if ((i=text.indexOf('e')) != -1) {
			return Integer.parseInt(text.substring(i+1,text.length()));
		}
		else return 0;
	}
	public int getExponent() { return exp; }
	private void findBounds(String text, Graphics g, 
			int fontSize, String fontName, int fontStyle) {
		int i = text.indexOf('e');
		st1 = "10";
		// lh and lw are measured with whatever font g holds on entry.
		lh = g.getFontMetrics().getHeight();
		lw = g.getFontMetrics().stringWidth(st1);
		// The exponent font is 80% of fontSize, truncated, so 12 gives 10. The exponent is raised
		// by 40% of the base line height, so h is that offset plus the exponent height.
		fSize = fontSize - (int) (0.2*fontSize);
		g.setFont(new Font(fontName, fontStyle, fSize));
		st2 = text.substring(i+1,text.length()); // exponent part
		mh = g.getFontMetrics().getHeight();        //exponent
		mw = g.getFontMetrics().stringWidth(st2); 
		w = lw+mw;
		mo = (int) (0.4*lh);
		h = mo+mh;
		// Leaves g on the base font built from the arguments, not on the font it held on entry.
		g.setFont(new Font(fontName, fontStyle, fontSize));
	}
	public int getNumberLabelWidth() { return w; }
	public int getNumberLabelHeight() { return h; }
	/**
	 * Only '10' and the exponent are drawn; the mantissa is not. y is the baseline of '10'.
	 */
	public void drawTickLabel(Graphics g, int x, int y) {
			g.drawString(st1, x, y);
			g.setFont(new Font(fontName, fontStyle, fSize));
			g.drawString(st2, x+lw, y-mo); // to overlay
			g.setFont(new Font(fontName, fontStyle, fontSize));
	}

	public static void main(String[] args) {
		String text = new String();
		if (args.length == 1) {
			text = getExponent(Double.valueOf(args[0]).doubleValue(),
			                    1,1, text);
			System.out.println("The number is "+text);
			System.out.println("The Mantissa is "+getMantissa(text));
			System.out.println("The Exponent is "+getExponent(text));
		}
	}
	
}
