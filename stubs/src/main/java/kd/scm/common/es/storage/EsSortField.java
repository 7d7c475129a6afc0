// Stand-in for the platform's search-store sort field: a property (possibly inside a nested one), direction or script.
package kd.scm.common.es.storage;

public class EsSortField {

    private final String property;
    private final String nest;
    private boolean asc = true;
    private String script;

    public EsSortField(String property, String nest) {
        this.property = property;
        this.nest = nest;
    }

    public String getProperty() {
        return property;
    }

    public String getNest() {
        return nest;
    }

    public boolean isAsc() {
        return asc;
    }

    public void setAsc(boolean asc) {
        this.asc = asc;
    }

    public String getScript() {
        return script;
    }

    public void setScript(String script) {
        this.script = script;
    }
}
