package com.zallador.is.json.validator;

import com.zallador.is.json.validator.messages.AdditionalItemsMessage;
import com.zallador.is.json.validator.messages.AdditionalPropertiesMessage;
import com.zallador.is.json.validator.messages.AllOfMessage;
import com.zallador.is.json.validator.messages.AnyOfMessage;
import com.zallador.is.json.validator.messages.DefaultMessage;
import com.zallador.is.json.validator.messages.DependenciesMessage;
import com.zallador.is.json.validator.messages.EnumMessage;
import com.zallador.is.json.validator.messages.MaxItemsMessage;
import com.zallador.is.json.validator.messages.MaxLengthMessage;
import com.zallador.is.json.validator.messages.MaximumMessage;
import com.zallador.is.json.validator.messages.MinItemsMessage;
import com.zallador.is.json.validator.messages.MinLengthMessage;
import com.zallador.is.json.validator.messages.MinMaxPropertiesMessage;
import com.zallador.is.json.validator.messages.MinimumMessage;
import com.zallador.is.json.validator.messages.MultipleOfMessage;
import com.zallador.is.json.validator.messages.NotMessage;
import com.zallador.is.json.validator.messages.OneOfMessage;
import com.zallador.is.json.validator.messages.PatternMessage;
import com.zallador.is.json.validator.messages.RequiredMessage;
import com.zallador.is.json.validator.messages.TypeMessage;
import com.zallador.is.json.validator.messages.UniqueItemsMessage;

/**
 * Maps a failed schema keyword to the MessageGenerator that renders its text. Every call returns a
 * fresh generator, so nothing is shared between messages.
 */
public class MessageGeneratorFactory {
	
	private static MessageGeneratorFactory factory = null;
	
	private MessageGeneratorFactory() {

	}

	/**
	 * This class follows the singleton pattern. It can be instantiated only by
	 * calling this static method.
	 * @return The instance of this factory
	 */
	public static MessageGeneratorFactory getInstance() {
		// The lazy check is not synchronized, so two threads racing on the first call may each
		// build an instance. The factory holds no state, so either one works the same.
		if (null == factory) {
			factory = new MessageGeneratorFactory();
		}
		return factory;
	}

	/**
	 * This is a factory method that generates the message generator for the given keyword.
	 * Keywords which do not have a dedicated generator get the default message generator, which
	 * returns the message text of the given node. More keywords can be easily added to this switch
	 * case and create dedicated MessageGenerators 
	 * @param keyword	The schema keyword that failed validation.
	 * @return MessageGenerator 
	 */
	MessageGenerator createMessageGenerator(String keyword) {
		MessageGenerator generator = null;
		// A null keyword makes this switch throw a NullPointerException. Matching is exact and
		// case-sensitive, so "MinLength" falls through to the default case.
		switch (keyword) {
			case "required":
				generator = new RequiredMessage();
				break;
			case "type":
				generator = new TypeMessage();
				break;
			case "minimum":
				generator = new MinimumMessage();
				break;
			case "maximum":
				generator = new MaximumMessage();
				break;
			case "minLength":
				generator = new MinLengthMessage();
				break;
			case "maxLength":
				generator = new MaxLengthMessage();
				break;
			case "multipleOf":
				generator = new MultipleOfMessage();
				break;
			case "pattern":
				generator = new PatternMessage();
				break;
			case "additionalProperties":
				generator = new AdditionalPropertiesMessage();
				break;
			// Both keywords share one generator. The JSVCode passed in later picks the actual
			// message text.
			case "minProperties":
			case "maxProperties":
				generator = new MinMaxPropertiesMessage();
				break;
			case "minItems":
				generator = new MinItemsMessage();
				break;
			case "maxItems":
				generator = new MaxItemsMessage();
				break;
			case "uniqueItems":
				generator = new UniqueItemsMessage();
				break;
			case "additionalItems":
				generator = new AdditionalItemsMessage();
				break;
			case "dependencies":
				generator = new DependenciesMessage();
				break;
			case "enum":
				generator = new EnumMessage();
				break;
			case "anyOf":
				generator = new AnyOfMessage();
				break;
			case "allOf":
				generator = new AllOfMessage();
				break;
			case "oneOf":
				generator = new OneOfMessage();
				break;
			case "not":
				generator = new NotMessage();
				break;
			// Any keyword not listed here, including ones misspelled or cased differently, falls
			// back to the node's own "message" text.
			default:
				generator = new DefaultMessage();
		}
		return generator;
	}
}
