/*
 * Shows a list of text items one at a time in a single-line strip. For each item, a flickering
 * fireball sweeps left to right and reveals the text in the foreground color. The characters then
 * fade into the background from left to right before the next item starts. init reads the
 * parameters, sizes the strip and builds a 20-step color gradient; start launches a thread whose
 * run loop draws each frame off-screen and copies it to the applet. The loop counters, the
 * gradient and the per-character fade table are fields shared across these methods, and the
 * animation runs only when the two registration parameters match fixed values.
 */
import java.applet.Applet;
import java.applet.AudioClip;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;

public class fireballtitle extends Applet implements Runnable
{
      private int fontsize=24;
      /**
       * Loop counters shared by init, prepareVariables and run; run reuses i, j, k and l across
       * its nested loops.
       */
      private int i,j,k,l,dx;
      private int col;
      private int step;
      private Thread program_thread;
      private Font font;
      private Image bufferscreen;
      /**
       * Delay in milliseconds between fade frames; sweep frames sleep a twentieth of it.
       */
      private int sleeptime=50;
      private Graphics g,g2;
      private int maxitems=8;
      double PI=3.1415926535;
      String items[];
      /**
       * Twenty-step gradient where index 0 is the background color and index 19 the foreground
       * color.
       */
      private Color colors[];
      /**
       * Per-character fade counters; run touches indices up to the item length inclusive, so items
       * can be at most 99 characters.
       */
      private int colortable[];
      private Dimension d;
      private double alpha,beta;
      private int charcount;
      private int backgroundcolorint, foregroundcolorint;
      private Color backgroundcolor,foregroundcolor;
      AudioClip whoosh;

      private boolean registered;


      public void init()
      {
            super.init();
            setLayout(null);
            prepareVariables();       
            alpha=0.0;
            beta=0.0;
            colortable=new int[100];
            colors=new Color[20];

            double rb,gb,bb;
            // Integer division happens before widening to double, so each channel is a whole
            // number from 0 to 255.
            rb=(((backgroundcolorint)&0xff0000))/65536;
            gb=(((backgroundcolorint)&0xff00))/256;
            bb=((backgroundcolorint)&0xff);
                                                            
            double re,ge,be;
            re=((foregroundcolorint)&0xff0000)/65536;
            ge=(((foregroundcolorint)&0xff00))/256;
            be=((foregroundcolorint)&0xff);

            // gradient from background to foreground color in 20 steps
            for (i=0;i<20;i++)
            {
                  double rd,gd,bd;
                  // i/19 runs from 0 to 1, so colors[0] equals the background and colors[19] the
                  // foreground.
                  rd=(re-rb)*i/19;
                  gd=(ge-gb)*i/19;
                  bd=(be-bb)*i/19;
                  // Color(int) keeps only the low 24 bits, so subtracting 0x1000000 leaves the RGB
                  // unchanged; with background 0x000000 and foreground 0xFFFFFF, i=0 gives black
                  // and i=19 gives 255 per channel.
                  colors[i]=new Color((int)(rb+rd)*65536+(int)(gb+gd)*256+(int)(bb+bd)-16777216);
            }

            for (i=0;i<40;i++)
                  colortable[i]=0;
            i=0;
      }


      public boolean handleEvent(Event e)
      {
            return super.handleEvent(e);
      }


      public void checkreg()
      {
            String s1,s2;
            s1=getParameter("demicron");
            s2=getParameter("reg");
            // Both parameters must be present and exactly equal to the fixed strings; a missing or
            // different value leaves registered false.
            if ((s1!=null&&(s1).compareTo("www.vendor.example")==0)&&(s2!=null&&(s2).compareTo("REG_CODE_PLACEHOLDER")==0))
            registered=true;
            else
            registered=false;
            return;
      }


      public String[][] getParameterInfo()
      {
            String[][] info=
            {
                  {"foreground","hexadecimal color value","foreground color"},
                  {"background","hexadecimal color value","background color"},
                  {"width","integer number","applet width"},
                  {"sleeptime","integer number","time between a scroll"},
                  {"step","integer number","step in movement"},
                  {"fontsize","integer number","Font size"},
                  {"maxitems","integer number","maximum items"},
                  {"itemxx","text","item"}
            };
            return info;
      }


      public void prepareVariables()
      {
            checkreg();      
            // Numeric parameters are read in base 10, and a missing or malformed one becomes 0.
            this.fontsize=getIntegerParameter("fontsize",10);
            this.sleeptime=getIntegerParameter("sleeptime",10);
            this.step=getIntegerParameter("step",10);
            // The strip is fontsize+6 pixels high; d is read after the resize so the off-screen
            // buffer gets the new size.
            this.resize(getIntegerParameter("width",10),fontsize+6);
            this.font=new Font("Courier",Font.BOLD,fontsize);
            d=size();
            this.bufferscreen=createImage(d.width,d.height);
            g2=getGraphics();
            // g draws into the off-screen buffer and g2 onto the applet; run composes each frame
            // with g and copies it with g2.
            g=bufferscreen.getGraphics();
            // Colors are parsed in base 16, so a value of ffcc00 gives 0xFFCC00.
            this.foregroundcolor=new Color(getIntegerParameter("foreground",0x10));
            this.foregroundcolorint=(getIntegerParameter("foreground",0x10));
            this.backgroundcolor=new Color(getIntegerParameter("background",0x10));
            this.backgroundcolorint=(getIntegerParameter("background",0x10));

            maxitems=getIntegerParameter("maxitems",10);
            items=new String[maxitems];
            for (i=0;i<maxitems;i++)
            {
                  // Items come from the parameters item0, item1 and so on up to maxitems-1; run
                  // dereferences every entry, so each one must be supplied.
                  items[i]=getParameter("item"+i);
            }
            i=j=k=0;
      }

   
      public int getIntegerParameter(String param,int radix)
      {
            String h=getParameter(param);
            int res;
            try
            {
                  // Integer.parseInt also throws NumberFormatException for a null string, so an
                  // absent parameter becomes 0.
                  res=Integer.parseInt(h,radix);
            }
            catch (NumberFormatException e)
            {
                  res=0;
            }
            return res;
      }


      public void drawfireball(Graphics graphics,int x1,int y1,int radius,int startAngle)
      {
            int ox,oy,bx,by;
            // This local j shadows the field j that run uses as the sweep position, so drawing the
            // fireball leaves the caller's loop intact.
            int j,segmentColor;
            double angle,add;
            angle=startAngle;
            // one flickering ray every 30 degrees, fading from yellow to red
            while(angle<2*PI+startAngle)
            {
                  // angle is advanced before each ray is drawn, so the first ray lies 30 degrees
                  // past startAngle and twelve rays are drawn per call.
                  angle+=PI*30.0/180.0;
                  bx=0;
                  by=0;
                  // Each ray is radius/4 segments of 4 pixels, each bent by up to 0.25 rad of
                  // random jitter, so the shape flickers between frames.
                  for(j=0;j<radius/4;j++)
                  {
                        ox=bx;
                        oy=by;
                        add=0.25*Math.random();          
                        bx=(int)(-j*4*Math.sin(angle+add));
                        by=(int)(j*4*Math.cos(angle+add));
                        // Green falls from 0xFF00 at the centre toward 0 at the tip, over a red
                        // base of 0xFF0000; for radius=12, j=0 gives 65280 (yellow), j=1 gives
                        // 43520 and j=2 gives 21760.
                        segmentColor=(65280*(radius/4-j)*4/radius)+16711680;
                        graphics.setColor(new Color(segmentColor));
                        graphics.drawLine(x1+ox,y1+oy,x1+bx,y1+by);
                  }
           }
           return;
      }


      public void start()
      {
            if (program_thread==null)
            {
                  program_thread=new Thread(this);
                  program_thread.start();
            }
      }


      public void stop()
      {
            if (program_thread!=null&&program_thread.isAlive())
                  program_thread.stop();
            // Clearing the reference lets a later start create a fresh thread.
            program_thread=null;
      }


      public void run()
      {
            if(registered)
            {
                  g.setFont(this.font);
                  FontMetrics fm=g.getFontMetrics(this.font);
                  whoosh=this.getAudioClip(this.getCodeBase(),"woosh.au");

                  while(maxitems>0)
                  {
                         
                        for (i=0;i<maxitems;i++)
                        {
                              g.setColor(backgroundcolor);
                              g.fillRect(0,0,d.width,d.height);
                              dx=d.width/2-fm.stringWidth(items[i])/2;
                              if(whoosh!=null)
                              whoosh.play();
                              // j grows by step in the body and by 1 in the header, so the
                              // fireball moves step+1 pixels per frame; with step 4 and width 200
                              // the sweep takes 40 frames.
                              for (j=0;j<d.width;j++)
                              {
                                    j+=step;
                                    g.setColor(backgroundcolor);
                                    g.fillRect(0,0,d.width,d.height);
                                    // The whole item is drawn in the foreground color, then
                                    // everything right of the fireball is painted over, so text
                                    // shows only where the fireball has already passed.
                                    for (k=0;k<items[i].length();k++)
                                    {
                                          g.setColor(colors[19]);
                                          // Characters sit at a fixed pitch of fontsize/2, while
                                          // dx centres the string using the font's measured width.
                                          g.drawString(items[i].substring(k,k+1),dx+k*(fontsize/2),fontsize);
                                    }
                                    g.setColor(backgroundcolor);
                                    g.fillRect(j,0,d.width,d.height);
                                    // The rotation offset j/100 uses integer division, so it
                                    // changes only once every 100 pixels.
                                    drawfireball(g,j,d.height/2+4,fontsize/2,j/100);

                                    g2.drawImage(bufferscreen,0,0,this);
                                    try
                                    {
                                          Thread.sleep(sleeptime/20);
                                    }
                                    catch (InterruptedException t) {}
                              }
                              for (j=0;j<40;j++)
                              {
                                    g.setColor(backgroundcolor);
                                    g.fillRect(0,0,d.width,d.height);
                                    dx=d.width/2-fm.stringWidth(items[i])/2;
                                    for (k=0;k<items[i].length();k++)
                                    {
                                          // On the first fade frame, each character is started in
                                          // turn: it is set to 40, then it and all earlier
                                          // characters drop by one. For a 5-character item, k=0
                                          // ends that frame at 35 and k=4 at 39, before the
                                          // end-of-frame decrement, so earlier characters fade
                                          // first.
                                          if (k>=charcount) 
                                          {
                                                charcount++;
                                                colortable[k]=40;
                                                for (l=0;l<(k+1);l++)
                                                      if (--colortable[l]<0) colortable[l]=0;
                                          }
                                          // Counters of 20 and above stay at full foreground;
                                          // below that, the counter indexes the gradient down to
                                          // the background at 0.
                                          if (colortable[k]>19)
                                                col=19;
                                          else
                                                col=colortable[k];
                                          g.setColor(colors[col]);
                                          g.drawString(items[i].substring(k,k+1),dx+k*(fontsize/2),fontsize);
                                    }
                                    // Every counter drops by one per frame, clamped at 0; after
                                    // the 40 frames even the last character has reached 0, the
                                    // background color.
                                    for (l=0;l<items[i].length()+1;l++)
                                    {
                                          if (--colortable[l]<0) colortable[l]=0;
                                    }
                                    g2.drawImage(bufferscreen,0,0,this);
                                    try
                                    {
                                          Thread.sleep(sleeptime);
                                    }
                                    catch (InterruptedException t) {}
                              }
                              // Resetting charcount makes the next item start all its characters
                              // again on its first fade frame.
                              charcount=0;
                        }
                  }

            }
            else
            {
                  // Without registration a notice is drawn once directly on the applet, and the
                  // thread then ends.
                  g2.setColor(Color.black);
                  g2.fillRect(0,0,d.width,d.height);
                  Font f=new Font("TimesRoman",Font.PLAIN,12);
                  g2.setFont(f);
                  g2.setColor(Color.yellow);
                  g2.drawString("Registration parameters must ",0,12);
                  g2.drawString("be specified. Contact Vendor:",0,24);
                  g2.drawString("http://www.vendor.example",200,24);
            }
      }
}
