/*
 * Maps a tag name to the class that implements that element, using exact, case-sensitive string
 * matching. Each overload runs its checks inside a do-while(false) block so that break jumps
 * straight to the single return, and a null document breaks first and yields null. The form-aware
 * overload matches only select, textarea and input, passing the form through, and gives every
 * other tag a plain HTMLElement; the two-argument overload matches the remaining tag set and also
 * falls back to a plain HTMLElement.
 */
package com.valdedex.webcore.html;

import com.valdedex.webcore.dom.Document;

public class HTMLElementFactory
{
	/**
	 * Because equals is case-sensitive, "INPUT" in upper case is not matched here and becomes a
	 * plain HTMLElement.
	 */
	public static HTMLElement createHTMLElement(String tagName,	Document doc, HTMLFormElement form, boolean createdByParser)
	{
		HTMLElement htmlElement = null;
		do
		{
			if(doc == null)
			{
				break;
			}
			// A null tagName throws NullPointerException here, since it is only reached after the
			// document check passes.
			if (tagName.equals("select"))
			{
				htmlElement = new HTMLSelectElement(tagName, doc, form);
				break;
			}
			if (tagName.equals("textarea"))
			{
				htmlElement = new HTMLTextAreaElement(tagName, doc, form);
				break;
			}
			if (tagName.equals("input"))
			{
				htmlElement = new HTMLInputElement(tagName, doc, form );
				break;
				
			}
			// add new elements above!
			htmlElement = HTMLElement.createHTMLElement(tagName, doc);
		}while(false);

		return htmlElement;
	}

	/**
	 * The first matching equals check wins and breaks out; tags not matched, including select,
	 * textarea and input, become plain HTMLElement objects.
	 */
	public static HTMLElement createHTMLElement(String tagName,	Document doc)
	{
		HTMLElement htmlElement = null;
		do
		{
			if(doc == null)
			{
				break;
			}
			if (tagName.equals("a"))
			{
				htmlElement = new HTMLAnchorElement( tagName, doc);
				break;
			}
			if (tagName.equals("div"))
			{
				htmlElement = new HTMLDivElement( tagName, doc);
				break;
			}
			if (tagName.equals("p"))
			{
				htmlElement = new HTMLParagraphElement( tagName, doc);
				break;
			}
			if (tagName.equals("img"))
			{
				htmlElement = new HTMLImageElement( tagName, doc);
				break;
			}
			if (tagName.equals("hr"))
			{
				htmlElement = new HTMLHrElement( tagName, doc);
				break;
			}
			// Non-standard names such as folder, counter, timer, text and menu are matched as
			// element tags just like the standard ones.
			if (tagName.equals("folder"))
			{
				htmlElement = new HTMLFolderElement( tagName, doc);
				break;
			}
			if (tagName.equals("counter")  )
			{
				htmlElement = new HTMLCounterElement( tagName, doc);
				break;
			}
			if (tagName.equals("timer")  )
			{
				htmlElement = new HTMLTimerElement( tagName, doc);
				break;
			}
			if (tagName.equals("form")) {
				htmlElement = new HTMLFormElement( tagName, doc);
				break;
			}
			if (tagName.equals("object"))
			{
				htmlElement = new HTMLObjectElement( tagName, doc);
				break;
			}
			if (tagName.equals("map"))
			{
				htmlElement = new HTMLMapElement( tagName, doc);
				break;
			}
			if (tagName.equals("html"))
			{
				htmlElement = new HTMLHtmlElement( tagName, doc);
				break;
			}
			if (tagName.equals("head"))
			{
				htmlElement = new HTMLHeadElement( tagName, doc);
				break;
			}
			if (tagName.equals("body")  )
			{
				htmlElement = new HTMLBodyElement( tagName, doc);
				break;
			}
			if (tagName.equals("text")  )
			{
				htmlElement = new HTMLTextElement( tagName, doc);
				break;
			}
		   if (tagName.equals("area")) {
				htmlElement = new HTMLAreaElement( tagName, doc);
				break;
			}
		   if (tagName.equals("menu")) {
				htmlElement = new HTMLMenuElement( tagName, doc);
				break;
			}
		   if (tagName.equals("link")) {
			   htmlElement = new HTMLLinkElement( tagName, doc);
				break;
			}
		   if (tagName.equals("script")) {
				htmlElement = new HTMLScriptElement( tagName, doc);
				break;
			}
		   if (tagName.equals("timer")  )
			{
				htmlElement = new HTMLTimerElement( tagName, doc);
				break;
			}
			// add new elements above!
			htmlElement = HTMLElement.createHTMLElement(tagName, doc);
		}while(false);

		return htmlElement;
	}
}
