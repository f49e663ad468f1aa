/*
 * Declares a class with no fields, methods or behavior.
 */
package itx.dashie.controller;

public class WebsocketController {

}
