package com.belvilio.launcher

import java.awt.Toolkit
import java.awt.datatransfer.StringSelection
import javafx.application.Platform
import javafx.geometry.Insets
import javafx.geometry.Pos
import javafx.scene.Scene
import javafx.scene.control.Button
import javafx.scene.control.Label
import javafx.scene.control.ScrollPane
import javafx.scene.control.TextArea
import javafx.scene.layout.BorderPane
import javafx.scene.layout.HBox
import javafx.scene.layout.Priority
import javafx.scene.layout.Region
import javafx.scene.layout.VBox
import javafx.scene.paint.Color
import javafx.scene.text.Font
import javafx.scene.text.FontWeight
import javafx.stage.Modality
import javafx.stage.Stage

/**
 * Shows a detailed error dialog when installation fails.
 * Provides diagnostic information and recovery options.
 */
class InstallErrorDialog(
    private val error: InstallError,
    private val logPath: String,
    private val onRetry: () -> Unit,
    private val onDismiss: () -> Unit
) {
    /**
     * Builds the whole window on each call, then blocks in showAndWait until a button or the
     * window's close control closes it, so it must run on the JavaFX application thread and the
     * returned stage is already closed.
     */
    fun show(): Stage {
        val stage = Stage()
        stage.title = "Z TUNE Update Failed"
        // Application-modal, so the user cannot use other launcher windows until this one is
        // dismissed.
        stage.initModality(Modality.APPLICATION_MODAL)
        stage.isResizable = true
        stage.width = 600.0
        stage.height = 700.0

        val root = BorderPane()
        root.style = "-fx-background-color: #111111;"

        // Header
        val titleLabel = Label("Update Failed").apply {
            font = Font.font("System", FontWeight.BOLD, 18.0)
            textFill = Color.web("#FFFFFF")
        }
        val errorCodeLabel = Label("Error Code: ${error.code}").apply {
            font = Font.font("Courier New", 11.0)
            textFill = Color.web("#FF6B00")
        }
        // Border widths go top, right, bottom, left, so only a 2 px orange line under the header
        // is drawn.
        val headerBox = VBox(8.0, titleLabel, errorCodeLabel).apply {
            style = "-fx-padding: 16; -fx-background-color: #1A1A1A; -fx-border-color: #FF6B00; -fx-border-width: 0 0 2 0;"
        }

        root.top = headerBox

        // Main message
        val whatWentWrongTitle = Label("What went wrong:").apply {
            font = Font.font("System", FontWeight.BOLD, 12.0)
            textFill = Color.web("#999999")
        }
        // Wrapping keeps long messages inside the width that the fit-to-width scroll pane imposes.
        val messageLabel = Label(error.message).apply {
            font = Font.font("System", 13.0)
            textFill = Color.web("#CCCCCC")
            isWrapText = true
        }

        // Its 12 px minimum height plus the VBox's 12 px spacing on each side leaves 36 px between
        // the message and the fix box.
        val spacer1 = Region().apply { minHeight = 12.0 }

        // Fix section
        val howToFixTitle = Label("How to fix:").apply {
            font = Font.font("System", FontWeight.BOLD, 12.0)
            textFill = Color.web("#00C896")
        }
        val fixLabel = Label(error.fix).apply {
            font = Font.font("System", 13.0)
            textFill = Color.web("#CCCCCC")
            isWrapText = true
        }
        val howToFixBox = VBox(6.0, howToFixTitle, fixLabel).apply {
            style = "-fx-background-color: #1A2A1A; -fx-padding: 12; -fx-border-radius: 8; -fx-background-radius: 8;"
        }

        val spacer2 = Region().apply { minHeight = 12.0 }

        // Log file info
        val logFileTitle = Label("Detailed diagnostic log:").apply {
            font = Font.font("System", FontWeight.BOLD, 11.0)
            textFill = Color.web("#555555")
        }
        val logPathLabel = Label(logPath).apply {
            font = Font.font("Courier New", 10.0)
            textFill = Color.web("#666680")
            isWrapText = true
            style = "-fx-text-fill: #6666CC;"
        }

        // Read-only text about the log; it shows the path and a fixed checklist, not the log
        // file's contents.
        val logContent = TextArea().apply {
            isEditable = false
            prefHeight = 150.0
            style = "-fx-control-inner-background: #0A0A0A; -fx-text-fill: #999999; -fx-font-family: 'Courier New'; -fx-font-size: 10;"
            // trimIndent drops the blank first and last lines and the shared leading indent, so
            // the text starts flush left.
            text = """
            Log file path: $logPath
            
            Open this file to see detailed diagnostic information including:
            - System configuration
            - Directory and file permissions
            - Package integrity checks
            - Process monitoring
            - Full exception stack traces
            
            Send this log to support for faster resolution.
        """.trimIndent()
        }

        val contentBox = VBox(12.0, whatWentWrongTitle, messageLabel, spacer1, howToFixBox, spacer2, logFileTitle, logPathLabel, logContent).apply {
            padding = Insets(16.0)
            style = "-fx-background-color: #111111;"
        }

        // Fitting to width makes the content track the viewport, so wrapped labels reflow and only
        // vertical scrolling appears.
        val scrollPane = ScrollPane(contentBox).apply {
            isFitToWidth = true
            style = "-fx-background-color: #111111; -fx-control-inner-background: #111111;"
        }

        root.center = scrollPane

        // Buttons
        val copyButton = Button("Copy Log Path").apply {
            style = "-fx-padding: 8 12; -fx-font-size: 12; -fx-background-color: #222222; -fx-text-fill: #CCCCCC; -fx-border-color: #444444; -fx-border-width: 1;"
            setOnAction {
                copyToClipboard(logPath)
                text = "Copied!"
                // A separate thread waits two seconds so the FX thread is not blocked, and
                // runLater moves the label reset back onto the FX thread, where UI changes belong.
                Thread {
                    Thread.sleep(2000)
                    Platform.runLater { text = "Copy Log Path" }
                }.start()
            }
        }

        val skipButton = Button("Skip Update").apply {
            style = "-fx-padding: 8 12; -fx-font-size: 12; -fx-background-color: #222222; -fx-text-fill: #CCCCCC; -fx-border-color: #444444; -fx-border-width: 1;"
            // Skip reports the dismissal before closing, so onDismiss runs while the dialog is
            // still showing.
            setOnAction {
                onDismiss()
                stage.close()
            }
        }

        val retryButton = Button("Retry").apply {
            style = "-fx-padding: 8 12; -fx-font-size: 12; -fx-background-color: #FF6B00; -fx-text-fill: #FFFFFF; -fx-font-weight: bold;"
            // Retry closes first and only then calls onRetry; both run inside this handler on the
            // FX thread, so onRetry should hand long work to another thread.
            setOnAction {
                stage.close()
                onRetry()
            }
        }

        // The growing spacer pushes Skip and Retry to the right edge and leaves Copy on the left.
        val spacer = Region()
        HBox.setHgrow(spacer, Priority.ALWAYS)

        val buttonBox = HBox(8.0, copyButton, spacer, skipButton, retryButton).apply {
            padding = Insets(12.0)
            style = "-fx-background-color: #0A0A0A; -fx-border-color: #333333; -fx-border-width: 1 0 0 0;"
            alignment = Pos.CENTER_RIGHT
        }

        root.bottom = buttonBox

        val scene = Scene(root)
        stage.scene = scene
        stage.showAndWait()

        return stage
    }

    private fun copyToClipboard(text: String) {
        // Uses the AWT system clipboard; the null owner means no callback when another program
        // replaces the contents.
        val clipboard = Toolkit.getDefaultToolkit().systemClipboard
        clipboard.setContents(StringSelection(text), null)
    }
}
