package com.ibm.rtc.sample.telepony.callaction.util;

import com.ibm.collaboration.realtime.people.Person;
import com.ibm.collaboration.realtime.telephony.Address;
import com.ibm.collaboration.realtime.telephony.Call;
import com.ibm.collaboration.realtime.telephony.CallFactory;
import com.ibm.collaboration.realtime.telephony.TelephonyUtil;
import com.ibm.collaboration.realtime.telephony.event.IncomingCallEvent;
import com.ibm.collaboration.realtime.telephony.exception.TelephonyServiceException;
import com.ibm.collaboration.realtime.telephony.ui.CallHandler;
import com.ibm.collaboration.realtime.telephony.ui.extension.CallAction;
import com.ibm.rtc.sample.telepony.callaction.strings.Errors;

import java.util.logging.Logger;

/**
 * A util class for telephony call-action related actions.
 */
public class CallActionUtil {

	private static final Logger _logger = Logger.getLogger(CallActionUtil.class.getPackage().getName());
	
	/**
	 * The maximum number of people in the list of relevant contacts
	 */
	public static final int MAXIMUM_CONTACTS_TO_RETRIEVE = 5;
	
	/**
	 * Redirect or transfer an incoming call to another destination
	 * 
	 * @param person
	 *        the person to be redirected to. If the call is already active,
	 *        then that person will take part in the call
	 * @param call
	 *        the call associated with the action. If the call is already
	 *        active, then that person will take part in the given call      
	 * @param incomingCallEvent
	 *        the incoming call object that is going to be redirected 
	 *        to a relevant person
	 */
	public static void redirectOrTransferCall(Person person, Call call, IncomingCallEvent incomingCallEvent) {
		if (person != null) {
			// if no call is provided, the method have
			// to retrieve the relevant call object form the call ID provided by
			// the incoming call event
			if (call == null && incomingCallEvent != null) {
				// Here the call is looked up only when none was passed and an incoming call event
				// exists.
				call = CallHandler.getCall(incomingCallEvent.getCallId());
			}
			if (call != null) {
				// Retrieve the telephone number of the relevant person from the directory
				String directoryNumber = TelephonyUtil.getDirectoryTelephoneNumber(person);
				// Without a directory number there is no address to send the call to, so nothing
				// is attempted.
				if (directoryNumber != null) {
					Address toAddress = CallFactory.getInstance().createAddress();
					toAddress.setParticipantId(person.getContactId());
					toAddress.setCommunityId(person.getCommunityId());
					toAddress.setAddressUri(TelephonyUtil.convertPhoneNumberToAddressUri(directoryNumber));
					// Redirect the call using the call object
					try {
						// An ended call is left alone silently, with no log entry.
						if (!call.isEnded()) {
							// A connected call is transferred, while a call still ringing is
							// redirected, which matches the two cases
							// isEnabledForSelectRelevantContact accepts.
							if (call.isConnected()) {
								// if the call event in established one
								// no need to have the call ID since it is already set
								call.transferCall(toAddress);
							} else {
								// if the call event in ringing phase,
								// then it sends the redirect request for the
								// incoming call ID
								call.redirectIncomingCall(toAddress);
							}
						}
					} catch (TelephonyServiceException exception) {
						// The call state is checked again, so it may differ from the state seen
						// before the attempt and pick the other message.
						if (call.isConnected()){
							_logger.warning(Errors.getString("error_transferring_call"));
						} else {
							_logger.warning(Errors.getString("error_redirecting_call"));
						}
					}
				} else {
					_logger.warning(Errors.getString("error_retriving_number_from_services"));
				}
			} else {
				_logger.warning(Errors.getString("error_call_is_null"));
			}
		} else {
			_logger.warning(Errors.getString("error_person_is_null"));
		}
	}
	
	/**
	 * Returns a boolean value if a call action for redirecting/transferring an incoming call will be enabled.
	 * 
	 * @param callAction
	 *        the call action being used to insert the menu item
	 * @return a boolean value if the call action is enabled
	 */
	public static boolean isEnabledForSelectRelevantContact(CallAction callAction){

		// an incoming call that is still ringing
		if (callAction.getIncomingCallEvent() != null &&
				callAction.getIncomingCallEvent().isTelephoneCall() &&
				callAction.getCall() != null && 
				callAction.getCall().isCapabilitySupported("redirectIncomingCall")) {
			// Ringing case: redirection needs an incoming telephone call event and a call that
			// supports "redirectIncomingCall".
			return true;
		} else
		// a telephone call currently established
			if (callAction.getCall() != null &&
				callAction.getCall().isTelephoneCall() &&
				callAction.getCall().isConnected() && 
				callAction.getCall().isCapabilitySupported("transferCall")) {
			// Established case: the call itself must be a connected telephone call that supports
			// "transferCall".
			return true;
		}
		
		return false;
	
	}

}
