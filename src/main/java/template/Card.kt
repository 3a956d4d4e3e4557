/*
 * A rich push card, identified by its id, holding its widgets.
 */
package template

class Card(val id: Int, val widgets: List<Widget>)
