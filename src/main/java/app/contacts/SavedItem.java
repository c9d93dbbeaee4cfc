/*
 * Serializable pair of an integer code and a text label, exposing only the code.
 */
package app.contacts;

import java.io.Serializable;

public class SavedItem implements Serializable{
    String label;
    int code;
    public SavedItem(int code, String label){
        this.code = code;
        this.label = label;
    }

    public int getCode(){
        return this.code;
    }
}
