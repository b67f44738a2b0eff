/*
 * Holds the per-event checks run by the XML threat filter. Each nested class pairs
 * BaseThreatProtector with one XMLThreatLimit and a maximum, and registers a lambda that reads the
 * reader's current event and reports a measured value. Most report an absolute value per event,
 * such as a name length, a text length or a per-element count. NodeDepthProtector reports running
 * +1/-1 deltas, and ChildCountProtector keeps its own stack of sibling counters. None of the
 * lambdas advance the reader; the caller does that.
 */
package com.zallador.is.enterprisegateway.processors.threatprotection.xml;

import com.zallador.is.enterprisegateway.EnterpriseGatewayConstants.XMLThreatLimit;
import com.zallador.is.enterprisegateway.processors.threatprotection.BaseThreatProtector;

import java.util.Stack;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamReader;

public class XMLThreatProtectors {
	
	public static class ElementNameProtector extends BaseThreatProtector<XMLStreamReader> {
		public ElementNameProtector(int maxAllowed) {
			super(XMLThreatLimit.MAX_ELEMENT_NAME_LENGTH, maxAllowed);
			setUnitProtector(parser -> {
				// hasName is true on both START_ELEMENT and END_ELEMENT, so every element name is
				// measured at its opening and again at its closing tag.
				if(!parser.hasName())return;
				consumeAbsolute(parser.getLocalName().length());
			});
		}
	}
	
	public static class AttributeNameProtector extends BaseThreatProtector<XMLStreamReader> {
		public AttributeNameProtector(int maxAllowed) {
			super(XMLThreatLimit.MAX_ATTRIBUTE_NAME_LENGTH, maxAllowed);
			setUnitProtector(parser -> {
				// Attribute accessors are only valid on START_ELEMENT, so all other events are
				// skipped before getAttributeCount is called.
				if(parser.getEventType() != XMLStreamConstants.START_ELEMENT)return;
				int count = parser.getAttributeCount();
				for(int i = 0; i < count; i++){
					consumeAbsolute(parser.getAttributeLocalName(i).length());
				}
			});
		}
	}
	
	public static class NamespacePrefixProtector extends BaseThreatProtector<XMLStreamReader> {
		public NamespacePrefixProtector(int maxAllowed) {
			super(XMLThreatLimit.MAX_NAMESPACE_PREFIX_LENGTH, maxAllowed);
			setUnitProtector(parser -> {
				if(parser.getEventType() != XMLStreamConstants.START_ELEMENT)return;
				int count = parser.getNamespaceCount();
				for(int i = 0; i < count; i++){
					// the default namespace declaration has no prefix
					String prefix = parser.getNamespacePrefix(i);
					// A missing prefix is reported as length zero, so it can never exceed a limit.
					consumeAbsolute(prefix == null ? 0 : prefix.length());
				}
			});
		}
	}
	
	public static class NodeDepthProtector extends BaseThreatProtector<XMLStreamReader> {
		public NodeDepthProtector(int maxAllowed) {
			super(XMLThreatLimit.MAX_NODE_DEPTH, maxAllowed);
			setUnitProtector(parser -> {
				// Depth is a running sum of deltas. For example, <a><b/></a> reports +1, +1, -1,
				// -1, which reaches a peak of 2.
				if(parser.getEventType() == XMLStreamConstants.START_ELEMENT)consumeIncremental(1);
				if(parser.getEventType() == XMLStreamConstants.END_ELEMENT)consumeIncremental(-1);
			});
		}
	}
	
	public static class AttributeCountProtector extends BaseThreatProtector<XMLStreamReader> {
		public AttributeCountProtector(int maxAllowed) {
			super(XMLThreatLimit.MAX_ATTRIBUTE_COUNT_PER_ELEMENT, maxAllowed);
			setUnitProtector(parser -> {
				if(parser.getEventType() == XMLStreamConstants.START_ELEMENT)consumeAbsolute(parser.getAttributeCount());
			});
		}
	}
	
	public static class NamespaceCountProtector extends BaseThreatProtector<XMLStreamReader> {
		public NamespaceCountProtector(int maxAllowed) {
			super(XMLThreatLimit.MAX_NAMESPACE_COUNT_PER_ELEMENT, maxAllowed);
			setUnitProtector(parser -> {
				if(parser.getEventType() == XMLStreamConstants.START_ELEMENT)consumeAbsolute(parser.getNamespaceCount());
			});
		}
	}
	
	public static class ChildCountProtector extends BaseThreatProtector<XMLStreamReader> {
		/**
		 * One counter per open element, plus a bottom entry for the document level. Each counter
		 * holds the 1-based position that the next child of that element will take.
		 */
		private Stack<Integer> objectEntryCountStack = new Stack<>();
		public ChildCountProtector(int maxAllowed) {
			super(XMLThreatLimit.MAX_CHILD_COUNT, maxAllowed);
			objectEntryCountStack.push(1);
			setUnitProtector(parser -> {
				int top;
				// Elements, comments and processing instructions count as children, but text does
				// not. A trace of <r><!--c--><x/></r>: r reports 1, the comment reports 1, and x
				// reports 2. Each reported value is the node's position among its siblings.
				if(parser.getEventType() == XMLStreamConstants.START_ELEMENT || parser.getEventType() == XMLStreamConstants.COMMENT || parser.getEventType() == XMLStreamConstants.PROCESSING_INSTRUCTION){
					top = objectEntryCountStack.pop();
					consumeAbsolute(top);
					objectEntryCountStack.push(top + 1);
				}
				// A new element opens its own counter, starting at 1. END_ELEMENT discards that
				// counter, so the parent's counter is back on top.
				if(parser.getEventType() == XMLStreamConstants.START_ELEMENT)objectEntryCountStack.push(1);
				if(parser.getEventType() == XMLStreamConstants.END_ELEMENT)objectEntryCountStack.pop();
			});
		}
	
	}
	
	public static class TextLengthProtector extends BaseThreatProtector<XMLStreamReader> {
		public TextLengthProtector(int maxAllowed) {
			super(XMLThreatLimit.MAX_TEXT_LENGTH, maxAllowed);
			setUnitProtector(parser -> {
				// hasText also holds for comments, entity references and whitespace, so those
				// events are measured here too. Lengths are taken per event, and a parser may
				// split one text run over several events.
				if(parser.hasText())consumeAbsolute(parser.getText().length());
			});
		}
	}
	
	public static class AttributeValueLengthProtector extends BaseThreatProtector<XMLStreamReader> {
		public AttributeValueLengthProtector(int maxAllowed) {
			super(XMLThreatLimit.MAX_ATTRIBUTE_VALUE_LENGTH, maxAllowed);
			setUnitProtector(parser -> {
				if(parser.getEventType() != XMLStreamConstants.START_ELEMENT)return;
				int count = parser.getAttributeCount();
				for(int i = 0; i < count; i++){
					consumeAbsolute(parser.getAttributeValue(i).length());
				}
			});
		}
	}
	
	public static class NamespaceURIProtector extends BaseThreatProtector<XMLStreamReader> {
		public NamespaceURIProtector(int maxAllowed) {
			super(XMLThreatLimit.MAX_NAMESPACE_URI_LENGTH, maxAllowed);
			setUnitProtector(parser -> {
				if(parser.getEventType() != XMLStreamConstants.START_ELEMENT)return;
				int count = parser.getNamespaceCount();
				for(int i = 0; i < count; i++){
					consumeAbsolute(parser.getNamespaceURI(i).length());
				}
			});
		}
	}

	public static class CommentLengthProtector extends BaseThreatProtector<XMLStreamReader> {
		public CommentLengthProtector(int maxAllowed) {
			super(XMLThreatLimit.MAX_COMMENT_LENGTH, maxAllowed);
			setUnitProtector(parser -> {
				if(parser.getEventType() != XMLStreamConstants.COMMENT)return;
					// getTextLength gives the comment's length without building a String.
					if(parser.hasText())consumeAbsolute(parser.getTextLength());
			});
		}
	}
	
	public static class PITargetLengthProtector extends BaseThreatProtector<XMLStreamReader> {
		public PITargetLengthProtector(int maxAllowed) {
			super(XMLThreatLimit.MAX_PI_TARGET_LENGTH, maxAllowed);
			setUnitProtector(parser -> {
				// Only processing instructions have a target, so no other event reports to this
				// limit.
				if(parser.getEventType() == XMLStreamConstants.PROCESSING_INSTRUCTION)consumeAbsolute(parser.getPITarget().length());
			});
		}
	}
	
	public static class PIDataLengthProtector extends BaseThreatProtector<XMLStreamReader> {
		public PIDataLengthProtector(int maxAllowed) {
			super(XMLThreatLimit.MAX_PI_DATA_LENGTH, maxAllowed);
			setUnitProtector(parser -> {
				if(parser.getEventType() == XMLStreamConstants.PROCESSING_INSTRUCTION)consumeAbsolute(parser.getPIData().length());
			});
		}
	}
}
