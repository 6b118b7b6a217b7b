/*
 * Holds ready-made composable lambdas as fields of one object. Screens can then call them or pass
 * them straight into slot parameters without writing the content inline. Each field is created
 * once with the object and draws fixed content with no state. EnrollmentScreen uses the face
 * placeholder, the remove-photo label, the name-field icon and the save button content.
 * sampleProfileCards is a static mock profile made of a header row and two cards.
 */
package com.evvolia.microattendance.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Face
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/** Composable lambdas shared by the enrollment screen. */
object EnrollmentScreenParts {

    /**
     * The icon is decorative, so contentDescription is null and screen readers skip it.
     */
    internal val facePlaceholderIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Face, contentDescription = null, tint = Color(0xFF1A73E8), modifier = Modifier.size(56.dp))
    }

    /**
     * Plain Text with no RowScope receiver, so EnrollmentScreen calls it inside the button's
     * content block instead of passing it as the slot.
     */
    internal val removePhotoLabel: @Composable () -> Unit = {
        Text("Remove Photo")
    }

    /**
     * Every value in this layout is fixed text, so it draws the same content on each call.
     */
    internal val sampleProfileCards: @Composable () -> Unit = {
        Row(Modifier.fillMaxWidth().padding(bottom = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            // The fixed 56dp tile holds an icon at its default size, centred by the inner Box.
            Surface(shape = RoundedCornerShape(12.dp), color = Color(0xFFE8EAF6), modifier = Modifier.size(56.dp)) {
                Box(contentAlignment = Alignment.Center) { Icon(Icons.Default.Person, contentDescription = null, tint = Color(0xFF1A73E8)) }
            }
            Spacer(Modifier.width(12.dp))
            // weight(1f) gives this column the row width left after the 56dp tile and the 12dp
            // spacer, so long names wrap instead of pushing out.
            Column(Modifier.weight(1f)) {
                // Both header lines use bodySmall; the name stands apart only by bold weight, the
                // handle by grey colour.
                Text("Sample Name", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.bodySmall)
                Text("@samplename", color = Color(0xFF5F6368), style = MaterialTheme.typography.bodySmall)
            }
        }
        Card(colors = CardDefaults.cardColors(containerColor = Color.White), shape = RoundedCornerShape(12.dp), modifier = Modifier.fillMaxWidth()) {
            Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text("Basic information")
                // Each field is bound to an empty value with a no-op onValueChange. Typing never
                // changes what it shows, so the label stays in its empty-field position.
                androidx.compose.material3.OutlinedTextField(value = "", onValueChange = {}, modifier = Modifier.fillMaxWidth(), singleLine = true, label = { Text("Name") })
                // minLines = 3 keeps the Bio field three lines tall even while it is empty.
                androidx.compose.material3.OutlinedTextField(value = "", onValueChange = {}, modifier = Modifier.fillMaxWidth(), minLines = 3, label = { Text("Bio") })
                // align(End) comes from the enclosing Column scope and puts the counter at the
                // right edge of the card.
                Text("0/140", color = Color(0xFF5F6368), modifier = Modifier.align(Alignment.End))
            }
        }
        Card(colors = CardDefaults.cardColors(containerColor = Color.White), shape = RoundedCornerShape(12.dp), modifier = Modifier.fillMaxWidth()) {
            // Only vertical padding here, so the divider spans the full card width; the text and
            // row below add their own 12dp horizontal inset.
            Column(Modifier.padding(vertical = 12.dp)) {
                Text("Sample Name", modifier = Modifier.padding(horizontal = 12.dp), color = Color(0xFF5F6368), style = MaterialTheme.typography.bodySmall)
                androidx.compose.material3.HorizontalDivider()
                // Unlike the title above, the row takes 12dp padding on all sides, giving 12dp
                // more space below the divider.
                Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Default.Person, contentDescription = null, tint = Color(0xFF1A73E8))
                    Spacer(Modifier.width(8.dp))
                    Text("Sample Link")
                }
            }
        }
    }

    /**
     * Fits the leadingIcon slot of OutlinedTextField, which takes a plain composable lambda with
     * no receiver.
     */
    internal val nameFieldIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Person, null)
    }

    /**
     * The RowScope receiver lets this fill a row slot such as a button's content, with the 20dp
     * icon and label laid out side by side.
     */
    internal val saveButtonContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.Check, null, Modifier.size(20.dp))
        Spacer(Modifier.width(8.dp))
        Text("Save", style = MaterialTheme.typography.bodyLarge, fontWeight = FontWeight.SemiBold)
    }
}
