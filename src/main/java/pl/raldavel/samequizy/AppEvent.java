/*
 * Carries a type string for an event posted on the EventBus.
 */
package pl.raldavel.samequizy;

public class AppEvent {
    String type;
    public AppEvent(String type){
        this.type = type;
    }
}
