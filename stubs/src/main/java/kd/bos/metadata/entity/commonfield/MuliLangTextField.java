// Stands in for the platform class kd.bos.metadata.entity.commonfield.MuliLangTextField.
package kd.bos.metadata.entity.commonfield;

public class MuliLangTextField extends TextField {

    private String defValue;
    private boolean mutiLine;
    private boolean gl;

    public void setDefValue(String defValue) {
        this.defValue = defValue;
    }

    public void setMutiLine(boolean mutiLine) {
        this.mutiLine = mutiLine;
    }

    /** Whether the text is kept per language. */
    public void setGL(boolean gl) {
        this.gl = gl;
    }
}
