package com.pelnono.programs.phone;

import javax.swing.text.html.HTMLEditorKit;

/**
 * Editor kit of the IM message editor: HTML ("text/html") with the styled-text actions
 * (font-size-8 .. font-size-48, font-bold, font-italic, font-underline, insert-break) that the
 * chat panel's tool bar and Enter handling look up in the editor's action map.
 */
public class IMEditorKit extends HTMLEditorKit
{
}
