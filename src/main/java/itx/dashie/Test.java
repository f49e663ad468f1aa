package itx.dashie;

import java.util.ArrayList;
import java.util.List;

/**
 * Scratch checks of list removal and substring behavior that print their results to the console.
 */
public class Test {
  public Integer myval;
  public void run() throws Exception{
    List<String> l = new ArrayList<>();
    l.add("1");
    l.add("2");
    l.add("3");
    l.add("4");
    l.add("5");
    l.add("6");
    // Removing index 0 twice drops "1" and then "2", leaving 3 to 6.
    l.remove(0);
    l.remove(0);
    for(int x=0;x<l.size();x++) {
      System.out.println("s: " + l.get(x));
    }
  }
  public static void main(String[] args) {
    try {
        String colName = "blabla?zz blabla";
        int markpos = colName.indexOf('?');
        // With '?' at index 6 this prints "zz blabla"; without a '?', indexOf gives -1 and the
        // whole string is kept.
        colName = colName.substring(markpos+1);
      System.out.println("test: "+colName);
    }catch (Exception ex) {ex.printStackTrace();}
  }
}
