// Stand-in for the platform's business event: the base of the events a subscriber receives.
package kd.bos.bec.model;

public class KDBizEvent {
}
