package jp.ne.d2c.venusr.pro.event;

/**
 * Request tutorial complete event
 */
public class SendTutorialConversionEvent {

}
