package com.valdedex.webcore.html;

/**
* Type ids of the HTML elements the engine creates.
* An a element has EElementTypeA, an img element has EElementTypeImg, etc.
*/

public enum HTMLElementTypeId
{
	/**
	 * Ordinals follow declaration order, so inserting an entry shifts the ordinal of every entry
	 * after it.
	 */
	EElementTypeA,
	EElementTypeBody,
	EElementTypeDiv,
	EElementTypeForm,
	EElementTypeHead,
	EElementTypeHr,
	EElementTypeHtml,
	EElementTypeImg,
	EElementTypeInput,
	EElementTypeObject,
	EElementTypeP,
	EElementTypeSelect,
	EElementTypeText,
	EElementTypeCounter,
	EElementTypeTimer,
	EElementTypeFolder,
	EElementTypeTextArea,
	EElementTypeMap,
	EElementTypeArea,
	EElementTypeMenu,
	EElementTypeScript,
}
