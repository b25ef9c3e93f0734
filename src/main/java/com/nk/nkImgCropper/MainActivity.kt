/*
 * Builds a screen in code with four full-width buttons, colors them, and makes each button start
 * an image crop through ImageCropper with its own file name and square size. onCreate fixes the
 * order: the layout creates the buttons, then styling and click listeners are applied to them. The
 * crop outcome comes back only as log lines from the success and failure listeners. Any activity
 * result reaching this screen is handed to ImageCropper.onActivityResult.
 */
package com.nk.nkImgCropper

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity

class MainActivity : AppCompatActivity() {

    private lateinit var button1: Button
    private lateinit var button2: Button
    private lateinit var button3: Button
    private lateinit var button4: Button

    /**
     * createLayout must run first, because it assigns the lateinit buttons that initButtons and
     * setClickListeners read. Reading one earlier throws UninitializedPropertyAccessException.
     */
    override fun onCreate(savedInstanceState: android.os.Bundle?) {
        super.onCreate(savedInstanceState)

        // 以代码方式创建UI
        createLayout()

        // 初始化按钮并设置样式
        initButtons()

        // 设置点击监听器
        setClickListeners()
    }

    private fun createLayout() {
        // 创建垂直LinearLayout
        val context = this
        // Root view filling the window; the buttons stack top to bottom in the order they are
        // added below.
        val layout = android.widget.LinearLayout(context).apply {
            orientation = android.widget.LinearLayout.VERTICAL
            layoutParams = android.widget.LinearLayout.LayoutParams(
                android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
                android.widget.LinearLayout.LayoutParams.MATCH_PARENT
            )
        }


        // 创建按钮1
        button1 = Button(context).apply {
            text = "裁剪图片 1 "
            layoutParams = android.widget.LinearLayout.LayoutParams(
                android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
                android.widget.LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                // Margins are in pixels: 16 on the outer edges and 8 between buttons. Two
                // neighbours therefore sit 8 + 8 = 16 apart, matching the outside gap.
                setMargins(16, 16, 16, 8)
            }
        }
        
        // 创建按钮2
        button2 = Button(context).apply {
            text = "裁剪图片 2 "
            layoutParams = android.widget.LinearLayout.LayoutParams(
                android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
                android.widget.LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                setMargins(16, 8, 16, 8)
            }
        }
        
        // 创建按钮3
        button3 = Button(context).apply {
            text = "裁剪图片 3 "
            layoutParams = android.widget.LinearLayout.LayoutParams(
                android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
                android.widget.LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                setMargins(16, 8, 16, 8)
            }
        }
        
        // 创建按钮4
        button4 = Button(context).apply {
            text = "裁剪图片 4 "
            layoutParams = android.widget.LinearLayout.LayoutParams(
                android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
                android.widget.LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                setMargins(16, 8, 16, 16)
            }
        }
        
        // 将按钮添加到布局
        layout.addView(button1)
        layout.addView(button2)
        layout.addView(button3)
        layout.addView(button4)
        
        // 设置内容视图
        setContentView(layout)
    }

    /**
     * These hex literals exceed the Int range, so Kotlin reads them as Long. toInt keeps the low
     * 32 bits as an ARGB color: for example, 0xFF6200EE becomes -10354450, with FF as full
     * opacity. setBackgroundColor replaces the button's background drawable with a plain color.
     */
    private fun initButtons() {
        // 设置按钮1样式 - 紫色背景，白色字体
        button1.setBackgroundColor(0xFF6200EE.toInt())
        button1.setTextColor(0xFFFFFFFF.toInt())

        // 设置按钮2样式 - 青绿色背景，黑色字体
        button2.setBackgroundColor(0xFF03DAC5.toInt())
        button2.setTextColor(0xFF000000.toInt())

        // 设置按钮3样式 - 深青色背景，白色字体
        button3.setBackgroundColor(0xFF018786.toInt())
        button3.setTextColor(0xFFFFFFFF.toInt())

        // 设置按钮4样式 - 淡紫色背景，黑色字体
        button4.setBackgroundColor(0xFFBB86FC.toInt())
        button4.setTextColor(0xFF000000.toInt())
    }

    /**
     * The numbers reach startImageCropper as width then height; every pair here is square.
     */
    private fun setClickListeners() {
        // 为每个按钮设置点击监听器
        button1.setOnClickListener {
            startImageCropper("11711507863.jpg",600, 600)
        }

        button2.setOnClickListener {
            startImageCropper("WechatIMG6.jpg", 800, 800)
        }

        button3.setOnClickListener {
            startImageCropper("20250922-175820.jpeg",400, 400)
        }

        button4.setOnClickListener {
            startImageCropper("71760989349_.pic.jpg",800, 800)
        }
    }

    /**
     * No result is returned here. The outcome arrives only through the listeners attached below,
     * and they only write to the log, so nothing on screen changes on success or failure.
     */
    private fun startImageCropper(imgPath:String,width: Int, height: Int) {
        // 记录裁剪开始
        Log.d("ImageCropper", "开始裁剪图片: $imgPath, 尺寸: ${width}x${height}")

        // 调用ImageCropper进行图片裁剪
        ImageCropper.process(this, imgPath,width, height,"/storage/emulated/0/Android/data/uni.UNI_APP_ID/apps/__UNI__APP_ID/temp/")
            .addOnSuccessListener { uri ->
                // 裁剪成功后的回调
                Log.d("ImageCropper", "裁剪成功: $uri")
            }
            .addOnFailureListener { exception ->
                // 裁剪失败时的回调
                Log.e("ImageCropper", "裁剪失败: ${exception.message}")
            }
    }

    /**
     * super runs first so the base class still handles the result. The same three values are then
     * forwarded unchanged.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // 处理裁剪结果
        ImageCropper.onActivityResult(requestCode, resultCode, data)
    }
}
